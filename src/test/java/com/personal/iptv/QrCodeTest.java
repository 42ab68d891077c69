/*
 * Turns text into a QR grid with QrCode.encode and reads it back with the ZXing decoder: the
 * decoder must return the same text at error-correction level M, and a 107-character text must be
 * rejected with qr_text_too_long.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Decoder;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.Test;

/* The phone-remote link becomes a QR grid that a standard reader decodes; text past version 6 is refused. */
public class QrCodeTest {
    @Test
    public void encodesWhatAReaderDecodes() throws Exception {
        // Two inputs: a short relay link, and 7 Arabic-script characters plus 80 letters (87 in
        // all).
        for (String text : new String[]{"https://tv-relay.example/r/K7Q2ZP", "صحبتنا " + "x".repeat(80)}) {
            boolean[][] g = QrCode.encode(text);
            BitMatrix m = new BitMatrix(g.length);
            for (int r = 0; r < g.length; r++)
                for (int c = 0; c < g.length; c++) if (g[r][c]) m.set(c, r);
            com.google.zxing.common.DecoderResult d = new Decoder().decode(m);
            assertEquals(text, d.getText());
            assertEquals(ErrorCorrectionLevel.M.toString(), d.getECLevel());
        }
        try {
            QrCode.encode("x".repeat(107));
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("qr_text_too_long", e.getMessage());
        }
    }
}
