/*
 * Part of the server stand-in (see ServerStandIn): the content server of the viewer. It serves
 * each episode's files for a valid ticket: the header (64kb_QVGA_h), index.csv, info.csv and the
 * content files, in the plain format that app.bitmapfont.DataFactory reads, with page images it
 * draws itself (one solid colour a scene, its lower half in a second one where the episode names
 * a band). An expired ticket, an unknown one or a wrong checksum is refused the way the app reads
 * refusals: a body starting with "_ERROR_" and a code.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

final class ContentRoutes implements ServerStandIn.Routes {
    static final String TICKET_EXPIRED = "_ERROR_0401";
    static final String REFUSED = "_ERROR_0403";
    static final String NO_SUCH_FILE = "_ERROR_0404";

    @Override
    public String dataFile() {
        return "content.json";
    }

    @Override
    public Object answer(ServerStandIn server, ServerStandIn.Call call) throws Exception {
        if (!call.path.equals("contents")) return null;
        String ticket = call.param("ticket");
        String fileName = call.param("fn");
        String obfuid = call.param("obfuid");
        if (ticket == null || fileName == null || obfuid == null || !checksum(ticket, fileName, obfuid).equals(call.param("cs"))) {
            return bytes(REFUSED);
        }
        JsonNode held = null;
        for (JsonNode t : server.state.withArray("content_tickets")) {
            if (ticket.equals(t.path("ticket").asText()) && obfuid.equals(t.path("obfuid").asText())) held = t;
        }
        if (held == null) return bytes(REFUSED);
        if (held.path("expired").asBoolean()) return bytes(TICKET_EXPIRED);
        for (JsonNode episode : server.state.withArray("content_episodes")) {
            if (ticket.equals(episode.path("ticket").asText())) {
                byte[] file = files(episode).get(fileName);
                return file != null ? file : bytes(NO_SUCH_FILE);
            }
        }
        return bytes(NO_SUCH_FILE);
    }

    /** The checksum the app puts in the URL (files.HttpDownload), with the same placeholders. */
    static String checksum(String ticket, String fileName, String obfuid) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest(("_CHECKSUM_PREFIX_" + ticket + fileName + obfuid + "_CHECKSUM_SUFFIX_").getBytes());
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Every file of the episode by name, drawn from its entry in the state. */
    static Map<String, byte[]> files(JsonNode episode) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        int width = episode.path("width").asInt();
        int height = episode.path("height").asInt();
        StringBuilder header = new StringBuilder();
        int scenes = 0;
        for (JsonNode file : episode.withArray("files")) scenes = Math.max(scenes, file.path("last").asInt());
        header.append("header,").append(episode.path("label").asText()).append(',').append(episode.path("version").asText())
                .append(',').append(width).append(',').append(height).append(',').append(scenes).append('\n');
        for (JsonNode file : episode.withArray("files")) {
            StringBuilder content = new StringBuilder();
            for (int scene = file.path("first").asInt(); scene <= file.path("last").asInt(); scene++) {
                String color = episode.path("colors").path(scene - 1).asText("ff808080");
                // A scene of a panel episode may name its transition (type, passes, ms) and its
                // steps (x, y, ms, effect bits, effect ms, spacing ms); others have one plain step.
                JsonNode transition = episode.path("transitions").path(String.valueOf(scene));
                content.append("page,").append(scene).append(',').append(width).append(',').append(height)
                        .append(',').append(color).append(',').append(transition.path(0).asInt()).append(',')
                        .append(transition.path(1).asInt()).append(',').append(transition.path(2).asInt()).append('\n');
                // the metrics a scene names for its transition, upper then lower (type, ms, height,
                // advance, origin x, origin y)
                JsonNode metrics = episode.path("metrics").path(String.valueOf(scene));
                for (int i = 0; i < metrics.size(); i++) {
                    content.append(i == 0 ? "upper" : "lower");
                    for (JsonNode value : metrics.get(i)) content.append(',').append(value.asInt());
                    content.append('\n');
                }
                JsonNode steps = episode.path("steps").path(String.valueOf(scene));
                if (steps.isMissingNode()) content.append("step,0,0,0,0,0,0,\n");
                for (JsonNode step : steps) {
                    for (int i = 0; i < 6; i++) content.append(i == 0 ? "step," : ",").append(step.path(i).asInt());
                    content.append(",\n");
                }
                content.append("image,0,0,").append(width).append(',').append(height).append(',')
                        .append(Base64.getEncoder().encodeToString(png(width, height, color, episode.path("bands").path(String.valueOf(scene)).asText(null)))).append('\n');
            }
            byte[] bytes = content.toString().getBytes(StandardCharsets.UTF_8);
            files.put(file.path("name").asText(), bytes);
            header.append("file,").append(file.path("name").asText()).append(',').append(bytes.length).append(',')
                    .append(file.path("first").asInt()).append(',').append(file.path("last").asInt()).append('\n');
        }
        files.put("64kb_QVGA_h", header.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder index = new StringBuilder("title,").append(episode.path("label").asText()).append('\n');
        for (JsonNode entry : episode.withArray("toc")) {
            index.append(entry.path(0).asText()).append(',').append(entry.path(1).asInt()).append('\n');
        }
        index.append(episode.path("direction").asText()).append('\n');
        // one tag a page ("sc": shown alone in a spread), "sc" unless the episode names its tags
        for (int scene = 1; scene <= scenes; scene++) index.append(episode.path("tags").path(scene - 1).asText("sc")).append('\n');
        files.put("index.csv", index.toString().getBytes(Charset.forName("Shift_JIS")));
        files.put("info.csv", ("title," + episode.path("label").asText() + "\n").getBytes(Charset.forName("Shift_JIS")));
        return files;
    }

    /** A scene of one colour, its lower half in a second colour (band) when the episode names one. */
    private static byte[] png(int width, int height, String argb, String band) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int color = (int) Long.parseLong(argb, 16);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, band != null && y >= height / 2 ? (int) Long.parseLong(band, 16) : color);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
