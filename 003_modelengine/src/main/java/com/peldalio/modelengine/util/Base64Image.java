/*
 * Turns a Base64 data URI string into a decoded image, or null when reading fails.
 */
package com.peldalio.modelengine.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class Base64Image {

    public static BufferedImage toImage(String string) {
        try {
            // Strip the data URI header ("data:image/png;base64,") before decoding
            String[] split = string.split(",");
            // Keeps only the text after the first comma, up to any second comma; input with no
            // comma throws ArrayIndexOutOfBoundsException, which this catch does not handle.
            String base64 = split[1];
            byte[] decode = Base64.getDecoder().decode(base64);
            // ImageIO.read also returns null when no registered reader recognizes the decoded
            // bytes.
            return ImageIO.read(new ByteArrayInputStream(decode));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
