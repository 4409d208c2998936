package com.zalrera.plugins.ocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

/** Draws a business-card photo for tests: a light card on a darker background. */
public class TestCards {
    public static final int WIDTH = 1200, HEIGHT = 760;
    /** Card corners in the picture: left, top, right, bottom. */
    public static final int[] CARD = {80, 70, 1120, 690};

    /** The lines of the "en" or "tr" card: name, title, company, email, web site, phones, address. */
    public static String[] lines(String lang) {
        return lang.equals("tr") ? new String[]{"Ayşe Yılmaz", "Satış Müdürü", "Deniz Bilişim Teknolojileri A.Ş.",
                "ayse.yilmaz@denizteknoloji.com", "www.denizteknoloji.com", "Cep: 0532 123 45 67",
                "Tel: 0212 345 67 89", "Adres: Atatürk Cad. No:12 Ankara"}
                : new String[]{"John Smith", "Sales Manager", "Acme Trading", "john.smith@acmetrading.com",
                "www.acmetrading.com", "Cell: 555 123 4567", "Fax: 555 765 4321", "12 Main Street Springfield"};
    }

    public static Bitmap card(String lang) {
        return card(lang, 0, 1, false);
    }

    /**
     * The card turned by degrees and scaled about the picture's centre; dense puts all lines in one
     * block that fills the card's height.
     */
    public static Bitmap card(String lang, float degrees, float scale, boolean dense) {
        Bitmap bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(60, 60, 70));
        canvas.rotate(degrees, WIDTH / 2f, HEIGHT / 2f);
        canvas.scale(scale, scale, WIDTH / 2f, HEIGHT / 2f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(245, 242, 232));
        canvas.drawRect(CARD[0], CARD[1], CARD[2], CARD[3], paint);
        paint.setColor(Color.rgb(20, 20, 20));
        paint.setTypeface(Typeface.SANS_SERIF);
        // Unless dense, three blocks apart: name over title, company, then the contact lines.
        int[] tops = {110, 165, 260, 360, 412, 464, 516, 568};
        String[] lines = lines(lang);
        for (int i = 0; i < lines.length; i++) {
            paint.setTextSize(i == 0 && !dense ? 52 : 40);
            canvas.drawText(lines[i], CARD[0] + 70, CARD[1] + (dense ? 90 + i * 68 : tops[i]), paint);
        }
        return bmp;
    }
}
