/*
 * Builds content files and licences on disk in the byte layouts the app reads. write lays out a
 * fixed-size header, then the video with its first bytes masked by the package's MD5 hash, then
 * optional PNG pages with a count and a length table, then optional quiz XML masked with a
 * repeating text key. licence, png and quizXml build the other inputs the tests need.
 */
package in.gartatix;

import in.gartatix.cryptography.CHasher;
import in.gartatix.httpserv.CGartatixServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes content files in the layout that CContentFile and the players read.
 */
public final class ContentFiles {

    /**
     * Content type codes, written into header byte 1009.
     */
    public static final int VIDEO = 0, PAGES = 89, QUIZ = 90;

    private ContentFiles() {
    }

    /** A video of the given size whose bytes tell their own positions apart. */
    public static byte[] plainVideo(int size) {
        byte[] video = new byte[size];
        // i*31 on its own repeats every 256 bytes; adding i/251 shifts each later block, so a read
        // from the wrong offset fails an array comparison.
        for (int i = 0; i < size; i++) video[i] = (byte) (i * 31 + i / 251);
        return video;
    }

    public static File write(File file, String pkg, int type, byte[] video, byte[][] pngPages, String quizXml) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is CGartatixServer.SLATESIZE bytes long; text fields sit at fixed offsets and
        // unused bytes stay zero.
        byte[] header = new byte[CGartatixServer.SLATESIZE];
        put(header, 0, "garta");
        put(header, 6, "YUAN000120");
        put(header, 50, pkg);
        // Stores the file name up to its first dot, so "Intro.ISH" is stored as "Intro".
        put(header, 100, file.getName().replaceFirst("\\..*", ""));
        put(header, 600, CHasher.GetMD5Hash(file.getName()));
        put(header, 700, "gartatix");
        header[1009] = (byte) type;
        // The video length goes in bytes 1012 to 1019 as a big-endian long, which is ByteBuffer's
        // default byte order.
        ByteBuffer.wrap(header, 1012, 8).putLong(video.length);
        out.write(header);
        String key = CHasher.GetMD5Hash(pkg);
        byte[] stored = video.clone();
        // Only the first 102400 bytes are masked, each XORed with the hash's characters in turn
        // through its first 32; a shorter video is masked whole.
        for (int i = 0; i < Math.min(stored.length, 102400); i++) stored[i] ^= key.charAt(i % 32);
        out.write(stored);
        if (pngPages != null) {
            // Page section: an 8-byte page count, then one 8-byte length per page, then the page
            // bytes in the same order.
            out.write(ByteBuffer.allocate(8).putLong(pngPages.length).array());
            for (byte[] page : pngPages) out.write(ByteBuffer.allocate(8).putLong(page.length).array());
            for (byte[] page : pngPages) {
                byte[] copy = page.clone();
                // Each page's first 8 bytes, the PNG signature, are written as zeros.
                for (int i = 0; i < 8; i++) copy[i] = 0;
                out.write(copy);
            }
        }
        if (quizXml != null) {
            StringBuilder sb = new StringBuilder();
            // Each character is XORed with "gartatix", cycling every 8 characters, and the result
            // is encoded as UTF-8, so any masked character above 127 takes two bytes.
            for (int i = 0; i < quizXml.length(); i++) sb.append((char) (quizXml.charAt(i) ^ "gartatix".charAt(i % 8)));
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Creates any missing parent folders, such as CONTENT, before writing.
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file;
    }

    private static void put(byte[] header, int at, String text) {
        // Copies the text's ASCII bytes with no length or terminator; the zeros already in the
        // array end each field.
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, header, at, bytes.length);
    }

    /**
     * A .SNKX licence in the layout CLicenseFile reads; tests write only licences that the app
     * must refuse (another device's PC code, or an expiry in the past).
     */
    public static File licence(File file, String pkg, String pcCode, String xKey, String expiryDdMMyyyy) throws IOException {
        // Space-separated fields with the package, an expiry date in ddMMyyyy form, the PC code
        // and the key, then a fixed closing marker.
        String text = "00 0000000000 0000000100 " + pkg + " " + expiryDdMMyyyy + " 01012020 " + pcCode + " " + xKey + " gartatix#";
        byte[] key = {11, 22, 33, 44, 55, 66, 77, 88};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(key);
        byte[] plain = text.getBytes(StandardCharsets.US_ASCII);
        // The 8-byte key is written first, and each text byte is XORed with key[i % 8].
        for (int i = 0; i < plain.length; i++) out.write(plain[i] ^ key[i % 8]);
        byte[] email = new byte[50], misc = new byte[100];
        put(email, 0, "user@example.com");
        put(misc, 0, "01#FF000000011");
        // A 50-byte and a 100-byte fixed-size field follow the masked text, then a fixed closing
        // block.
        out.write(email);
        out.write(misc);
        out.write(new byte[]{0x2b, 0x1b, 0x19, 0x00, 0x53, 0x43, 0x4A, 0x17, 0x59, 0x07});
        try (FileOutputStream fos = new FileOutputStream(file)) {
            out.writeTo(fos);
        }
        return file;
    }

    /** A solid PNG page. */
    public static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A quiz of the given answers, one question each. */
    public static String quizXml(String... answers) {
        // Questions get QIDs counting up from 1, fixed text, a fixed image and the given answer
        // string.
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ArrayOfCQuestionData>");
        for (int i = 0; i < answers.length; i++) {
            sb.append("<CQuestionData><QID>").append(i + 1).append("</QID><QText>Question text ").append(i + 1)
                    .append("</QText><QImageBase64>iVBORw0KGgo=</QImageBase64><Answer>").append(answers[i])
                    .append("</Answer><SolImageBase64></SolImageBase64><QSolText>Solution ").append(i + 1)
                    .append("</QSolText></CQuestionData>");
        }
        return sb.append("</ArrayOfCQuestionData>").toString();
    }
}
