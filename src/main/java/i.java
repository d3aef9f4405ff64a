interface i {
   int headerY = a.ai_3 - 10;
   int footerY = a.aj_3 - 120;
   int panelY = a.aj_3 - 40;
   int panelX = a.ai_3 - 40;
   int panelBottomY = a.aj_3 - 40;
   int buttonX = panelX - 40;
   int buttonY = panelBottomY - 40;
   int buttonRowY = buttonX - 80;
   int labelY = buttonY - 20 - 80;
   int rightX = a.ai_3 - 60;
   /**
    * Subtraction binds before the shift, so this is always (60) >> 1 = 30.
    */
   int centerX = a.ai_3 - rightX >> 1;
}
