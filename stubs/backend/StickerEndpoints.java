// Stand-in backend's sticker endpoints (see Backend.java): the list of the stickers the server
// offers (Store.stickers) and their pictures, plain solid-colour PNG placeholders kept in
// Store.files and served by density, group and name.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class StickerEndpoints {

    private static final Store store = Backend.store;
    /** Where the pictures are: <FOLDER><density>/<group>/<name>.png */
    private static final String FOLDER = "app.example/chat/stickers/";

    private StickerEndpoints() {
    }

    static void register() {
        // A plain form (phone_number); replies the base URL the pictures are under and each
        // sticker's group and name (without ".png").
        Backend.add("app.example/chat/stickers.php", (p, f) -> {
            JSONArray details = new JSONArray();
            for (Map.Entry<String, List<String>> group : store.stickers.entrySet()) {
                for (String image : group.getValue()) details.put(new JSONObject().put("group", group.getKey()).put("image", image));
            }
            return new JSONObject().put("status", "success").put("url", "https://" + FOLDER).put("details", details).toString();
        });
        // the same picture for every density
        int colour = 0;
        for (Map.Entry<String, List<String>> group : store.stickers.entrySet()) {
            for (String image : group.getValue()) {
                store.files.put("stickers/" + group.getKey() + "/" + image + ".png", png(Color.getHSBColor(colour++ / 8f, 0.6f, 0.9f)));
            }
            for (String density : new String[] {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi"}) {
                Backend.add(FOLDER + density + "/" + group.getKey() + "/", (p, f) -> "FILE:stickers/" + group.getKey() + "/" + p.get("_file"));
            }
        }
    }

    private static byte[] png(Color colour) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
