/*
 * Draws a splash screen through the static render method rather than paint, which draws nothing.
 * The constructor records the newest instance, and render draws only once one exists. drawSplash
 * fills a 176 by 209 area black and draws logoImage centered near the top when it is set. It then
 * draws four centered text lines and sets splashDrawn.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SplashCanvas extends Canvas {
    private Image logoImage;

    public static boolean splashDrawn = false;
    private static SplashCanvas instance;

    SplashCanvas() {
        instance = this;
    }

    public void paint(Graphics g) { }

    public static void render(Graphics g) {
        if (instance != null)
            instance.drawSplash(g);
    }

    private void drawSplash(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 209);

        if (logoImage != null)
            TextRenderer.drawImage(g, logoImage, 88, 33, Graphics.HCENTER | Graphics.TOP);

        g.setColor(0xaeaeae);
        Font font = App.commandFont;
        g.setFont(font);
        int textHeight = font.getHeight();

        // Lines step down by one font height from y 145, for example 145, 157, 169 and 181 with a
        // 12-pixel font.
        int y = 145;
        TextRenderer.drawText(g, "Independence Day", 88, y, Graphics.HCENTER | Graphics.TOP);

        y += textHeight;
        TextRenderer.drawText(g, "Available on DVD and video", 88, y, Graphics.HCENTER | Graphics.TOP);

        y += textHeight;
        g.setColor(0xffffff);
        TextRenderer.drawText(g, "www.film-studio.example", 88, y, Graphics.HCENTER | Graphics.TOP);

        y += textHeight;
        g.setColor(0xaeaeae);
        TextRenderer.drawText(g, "(c) 2004 Northwind Pictures", 88, y, Graphics.HCENTER | Graphics.TOP);

        splashDrawn = true;
    }
}
