final class UrlLauncher extends Thread {
    public final void run() {
        try {
            String url;
            // Any failure, such as a missing property, ends the thread after printing the stack
            // trace.
            if(!(url = GameScreen.midlet.getAppProperty("URL-SUPPORT")).toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")){
               url = new StringBuffer("http://").append(url).toString();
            }
            GameScreen.midlet.platformRequest(url);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
