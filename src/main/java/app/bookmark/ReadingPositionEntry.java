package app.bookmark;

/** A place in an episode: the scene and the step within it. */
public class ReadingPositionEntry {
    private final int sceneNo;
    private final int stepNo;

    public ReadingPositionEntry(int sceneNo, int stepNo) {
        this.sceneNo = sceneNo;
        this.stepNo = stepNo;
    }

    public int getSceneNo() {
        return sceneNo;
    }

    public int getStepNo() {
        return stepNo;
    }
}
