final class UrlLauncher extends Thread {
    public final void run() {
        try {
            String taimou;
            // Any failure, such as a missing property, ends the thread after printing the stack
            // trace.
            if(!(taimou = GameScreen.midlet.getAppProperty("URL-SUPPORT")).toLowerCase().startsWith("http://") && !taimou.toLowerCase().startsWith("https://")){
               taimou = new StringBuffer("http://").append(taimou).toString();
            }
            String url = taimou;
            GameScreen.midlet.platformRequest(url);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
