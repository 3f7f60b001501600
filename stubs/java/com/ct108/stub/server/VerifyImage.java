// Stand-in for the platform's servers: the verify-code image (a small PNG showing the code's digits).
package com.ct108.stub.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Draws the digits with a 5x7 pixel font (no system fonts needed) on a noisy 120x40 image. */
final class VerifyImage {

    private static final String[] FONT = {
            "01110100011001110101110011000101110", "00100011000010000100001000010001110",
            "01110100010000100010001000100011111", "11111000100010000010000011000101110",
            "00010001100101010010111110001000010", "11111100001111000001000011000101110",
            "00110010001000011110100011000101110", "11111000010001000100010000100001000",
            "01110100011000101110100011000101110", "01110100011000101111000010001001100"};
    private static final int WIDTH = 120;
    private static final int HEIGHT = 40;
    private static final int SCALE = 4;
    private static final SecureRandom RANDOM = new SecureRandom();

    private VerifyImage() {
    }

    /** Base64 (standard alphabet) of the PNG. */
    static String png(String code) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(235, 240, 245));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(150 + RANDOM.nextInt(80), 150 + RANDOM.nextInt(80), 150 + RANDOM.nextInt(80)));
            g.drawLine(RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT), RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT));
        }
        int x = (WIDTH - code.length() * 5 * SCALE - (code.length() - 1) * 8) / 2;
        for (char c : code.toCharArray()) {
            String glyph = FONT[c - '0'];
            int y = (HEIGHT - 7 * SCALE) / 2 + RANDOM.nextInt(7) - 3;
            g.setColor(new Color(RANDOM.nextInt(90), RANDOM.nextInt(90), 60 + RANDOM.nextInt(100)));
            for (int i = 0; i < glyph.length(); i++) {
                if (glyph.charAt(i) == '1') {
                    g.fillRect(x + i % 5 * SCALE, y + i / 5 * SCALE, SCALE, SCALE);
                }
            }
            x += 5 * SCALE + 8;
        }
        for (int i = 0; i < 120; i++) {
            image.setRGB(RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT), RANDOM.nextInt(0x1000000));
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
