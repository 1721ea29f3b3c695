package app.bitmapfont;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.request.DataListener;
import files.FileCache;

/**
 * The content of one episode: the header (its catalog of content files and scenes) and the scenes
 * read from the content files once they are on this device.
 *
 * Every file is plain UTF-8 text, one record a line, its fields split by commas. The header, as
 * saved (files.Marker writes four zero bytes ahead of it):
 * <pre>
 * header,LABEL,VERSION,WIDTH,HEIGHT,SCENE_COUNT
 * file,NAME,SIZE_IN_BYTES,FIRST_SCENE,LAST_SCENE        (one per content file)
 * </pre>
 * A content file, for each of its scenes:
 * <pre>
 * page,SCENE_NO,WIDTH,HEIGHT,COLOR,TRANSITION,REPEAT[,TRANSITION_MS]
 * upper,TYPE,WIDTH,HEIGHT,ADVANCE,ORIGIN_X,ORIGIN_Y      (the transition's metrics, where its
 * lower,TYPE,WIDTH,HEIGHT,ADVANCE,ORIGIN_X,ORIGIN_Y       shape takes its length from them)
 * step,X,Y,MS,EFFECT_BITS,EFFECT_MS,SPACING_MS,OVERLAYS  (OVERLAYS: indexes split by spaces)
 * image,X,Y,WIDTH,HEIGHT,BASE64_PNG                      (the page itself)
 * overlay,X,Y,WIDTH,HEIGHT,BASE64_PNG                    (shown by the steps, counted from 0)
 * </pre>
 */
public class DataFactory implements Serializable {
    private ContentsIndex index = new ContentsIndex();
    private final Map<String, String> localPaths = new HashMap<>();
    private DataListener dataListener;
    private transient FileCache ticket;
    private boolean ready;
    private int startPage = 1;

    /**
     * Reads the header; the scene to open first is startPage. Throws when the file is not a
     * header.
     */
    public synchronized void load(File header, int startPage) throws IOException {
        ContentsIndex read = new ContentsIndex();
        List<CatalogEntry> entries = new ArrayList<>();
        try (InputStream in = new FileInputStream(header)) {
            byte[] marker = new byte[4];
            if (in.read(marker) != 4) throw new IOException("no header: " + header);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(",", -1);
                if (f[0].equals("header")) {
                    read.setLabel(f[1]);
                    read.setVersion(f[2]);
                    read.setWidth(Integer.parseInt(f[3]));
                    read.setHeight(Integer.parseInt(f[4]));
                    read.setDepth(Integer.parseInt(f[5]));
                } else if (f[0].equals("file")) {
                    int first = Integer.parseInt(f[3]);
                    entries.add(new CatalogEntry(f[1], Integer.parseInt(f[2]), first, first, Integer.parseInt(f[4])));
                }
            }
        }
        if (read.getLabel() == null) throw new IOException("no header: " + header);
        read.setFileInfos(entries);
        if (dataListener != null) dataListener.adjustHeader(read);
        index = read;
        localPaths.clear();
        this.startPage = startPage;
        ready = true;
    }

    /** Forgets the content files registered and read so far; the header stays. */
    public synchronized void reset() {
        localPaths.clear();
        for (CatalogEntry entry : index.getFileInfos()) entry.setContents(null);
    }

    public boolean isReady() {
        return ready;
    }

    public int getStartPage() {
        return startPage;
    }

    public void setDataListener(DataListener listener) {
        this.dataListener = listener;
    }

    /** The files that the reader still fetches while reading; null when it fetches none. */
    public void setTicket(FileCache cache) {
        this.ticket = cache;
    }

    public FileCache getTicket() {
        return ticket;
    }

    public ContentsIndex getIndex() {
        return index;
    }

    /** Registers where a content file of the catalog lies on this device. */
    public synchronized void setLocalPath(String fileName, String path) {
        localPaths.put(fileName, path);
    }

    /** The registered path of a content file, or null. */
    public synchronized String find(String fileName) {
        return localPaths.get(fileName);
    }

    /** The content file that holds the scene, or null when no file does. */
    public String fileNameAt(int sceneNo) {
        CatalogEntry entry = entryFor(sceneNo);
        return entry == null ? null : entry.getFileName();
    }

    public int getSceneCount() {
        return index.getDepth();
    }

    public int getWidth() {
        return index.getWidth();
    }

    public int getHeight() {
        return index.getHeight();
    }

    /** Scenes are scaled to the screen whenever the content has a size. */
    public boolean isFitToScreen() {
        return getWidth() > 0 && getHeight() > 0;
    }

    /** Whether the file of the scene is registered and on this device. */
    public boolean isSceneAvailable(int sceneNo) {
        String fileName = fileNameAt(sceneNo);
        String path = fileName == null ? null : find(fileName);
        return path != null && new File(path).exists();
    }

    /** Whether the file of the scene has been saved in the given content directory. */
    public boolean isSceneCached(int sceneNo, String dataDir) {
        String fileName = fileNameAt(sceneNo);
        return fileName != null && new File(dataDir, fileName).exists();
    }

    /**
     * The scene, read from its content file on first use; null while that file is not on this
     * device. Throws IllegalStateException when the file can't be read.
     */
    public synchronized Page getScene(int sceneNo) {
        CatalogEntry entry = entryFor(sceneNo);
        if (entry == null) return null;
        if (entry.getContents() == null) {
            String path = localPaths.get(entry.getFileName());
            if (path == null || !new File(path).exists()) return null;
            ContentsData data;
            try (InputStream in = new FileInputStream(path)) {
                data = readContents(in);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("unreadable content file " + path, e);
            }
            if (dataListener != null) dataListener.insertImagePage(data);
            entry.setContents(data);
        }
        ContentsData data = entry.getContents();
        for (int i = 0; i < data.getPageCount(); i++) {
            if (data.pageAt(i).getSceneNo() == sceneNo) return data.pageAt(i);
        }
        return null;
    }

    private CatalogEntry entryFor(int sceneNo) {
        for (CatalogEntry entry : index.getFileInfos()) {
            if (entry.getFirstScene() <= sceneNo && sceneNo <= entry.getLevel()) return entry;
        }
        return null;
    }

    private static ContentsData readContents(InputStream in) throws IOException {
        ContentsData data = new ContentsData();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Page page = null;
        int images = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            String[] f = line.split(",", -1);
            switch (f[0]) {
                case "page":
                    page = new Page();
                    page.setSceneNo(Integer.parseInt(f[1]));
                    page.setPageWidth(Integer.parseInt(f[2]));
                    page.setPageHeight(Integer.parseInt(f[3]));
                    page.setColor((int) Long.parseLong(f[4], 16));
                    page.setTransitionType(Integer.parseInt(f[5]));
                    page.setTransitionRepeat(Integer.parseInt(f[6]));
                    if (f.length > 7) page.setTransitionDuration(Integer.parseInt(f[7]));
                    page.setPageIndex(data.getPageCount());
                    data.addPage(page);
                    images = 0;
                    break;
                case "step": {
                    Line step = new Line();
                    step.setLineNumber(Integer.parseInt(f[1]));
                    step.setLineStart(Integer.parseInt(f[2]));
                    step.setLineEnd(Integer.parseInt(f[3]));
                    Anchor anchor = new Anchor(Anchor.Mode.STEP);
                    anchor.setX(Integer.parseInt(f[4]));
                    anchor.setY(Integer.parseInt(f[5]));
                    anchor.setSpacing(Integer.parseInt(f[6]));
                    anchor.setHasSpacing(anchor.getSpacing() > 0);
                    anchor.setHasPosition(anchor.getX() != 0);
                    step.setAnchor(anchor);
                    String[] overlays = f[7].trim().isEmpty() ? new String[0] : f[7].trim().split(" ");
                    int[] indices = new int[overlays.length];
                    for (int i = 0; i < overlays.length; i++) indices[i] = Integer.parseInt(overlays[i]);
                    step.setGlyphIndices(indices);
                    page.getRuns().add(step);
                    break;
                }
                case "upper":
                case "lower": {
                    Bounds bounds = new Bounds();
                    bounds.setType(Integer.parseInt(f[1]));
                    bounds.setWidth(Integer.parseInt(f[2]));
                    bounds.setHeight(Integer.parseInt(f[3]));
                    bounds.setAdvance(Integer.parseInt(f[4]));
                    bounds.setOriginX(Integer.parseInt(f[5]));
                    bounds.setOriginY(Integer.parseInt(f[6]));
                    if (f[0].equals("upper")) page.setUpperMetrics(bounds);
                    else page.setLowerMetrics(bounds);
                    break;
                }
                case "image":
                case "overlay": {
                    Glyph glyph = new Glyph();
                    glyph.setIndex(page.getGlyphs().size());
                    glyph.setAdvance(Integer.parseInt(f[1]));
                    glyph.setHeight(Integer.parseInt(f[2]));
                    glyph.setWidth(Integer.parseInt(f[3]));
                    glyph.setOffsetX(Integer.parseInt(f[4]));
                    byte[] bytes = Base64.decode(f[5], Base64.DEFAULT);
                    glyph.setMaskData(bytes);
                    glyph.setPitch(bytes.length);
                    page.addGlyph(glyph);
                    if (f[0].equals("image")) page.setPageGlyphCount(++images);
                    break;
                }
                default:
                    break;
            }
        }
        return data;
    }
}
