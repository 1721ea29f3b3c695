/*
 * Holds two sprites, the front in slot 0 and the back in slot 1. isReady is true only when both
 * have vertex data, either as a ByteBuffer or as an uploaded buffer handle.
 */
package app.render;

public class TexturePair {
    public Sprite[] slots = null;
    public Sprite[] extraSlots = null;

    public TexturePair() {
        slots = new Sprite[]{new Sprite(), new Sprite()};
    }

    public boolean isReady() {
        Sprite front = getFront();
        Sprite back = getBack();
        return (front.vertexData != null || front.vertexHandle != 0)
                && (back.vertexData != null || back.vertexHandle != 0);
    }

    public Sprite getFront() {
        return slots[0];
    }

    public Sprite getBack() {
        return slots[1];
    }
}
