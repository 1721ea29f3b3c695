/*
 * Turns a scene's ShapeConfig into a ready TransitionEngine. create is the entry point,
 * createShape chooses the Shape class from the transition type, and the chosen shape receives the
 * whole config. The outer switch is on the family. Families 0x01 to 0x05 go through an inner
 * switch on the variant, and families 0x07, 0x0F and 0x10 test the variant directly. Any
 * combination the switches leave uncovered falls through to StaticMesh.
 */
package mesh;

import app.mesh.BoxTileShape;
import app.mesh.CheckerMesh;
import app.mesh.GridMesh;
import app.mesh.GridShape;
import app.mesh.GridTransitionMesh;
import app.mesh.InvertedShape;
import app.mesh.RampShape;
import app.mesh.ReverseWipeMesh;
import app.mesh.ScaleMesh;
import app.mesh.ScaleTransition;
import app.mesh.Shape;
import app.mesh.ShapeConfig;
import app.mesh.ShiftTransition;
import app.mesh.ShuffledStripTransition;
import app.mesh.ShuffledTileTransition;
import app.mesh.SlantShape;
import app.mesh.SliceTransition;
import app.mesh.SlideInMesh;
import app.mesh.SlideOutMesh;
import app.mesh.SlideTransition;
import app.mesh.StaticMesh;
import app.mesh.StripeShape;
import app.mesh.TileShape;
import app.mesh.TiledGridTransition;
import app.mesh.TransitionMesh;
import app.mesh.WipeMesh;
import app.mesh.WipeTransition;
import app.mesh.ZoomTransition;

/**
 * Picks the shape a scene's transition type names. The high byte of the type is the family and
 * the low byte its variant, which the shape reads itself. Families 0x01 to 0x0F follow the types
 * the shapes name in their own code (0x01 to 0x04 are the four directions); the shapes that name
 * none take the families from 0x10 on. An unknown type gets a shape without animation.
 */
public class TransitionFactory {

    /**
     * Builds a new shape and engine on every call; nothing is reused between scenes.
     */
    public static TransitionEngine create(ShapeConfig config) {
        return new TransitionEngine(createShape(config));
    }

    private static Shape createShape(ShapeConfig config) {
        int type = config.getTransitionType();
        int variant = type & 0xff;
        // type >> 8 keeps every bit above the low byte. So 0x0102 gives family 0x01 and variant
        // 0x02, a WipeTransition, while a type with bits above 0xFFFF, or a negative type, matches
        // no case.
        switch (type >> 8) {
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
                // In the four direction families the variant alone picks the class; 0x0302, for
                // example, is a WipeTransition like 0x0102.
                switch (variant) {
                    case 0x00:
                    case 0x01:
                    case 0x06:
                    case 0x0A:
                        return new SlideOutMesh(config);
                    case 0x02:
                        return new WipeTransition(config);
                    case 0x03:
                    case 0x08:
                    case 0x0C:
                        return new SlideInMesh(config);
                    case 0x04:
                        return new SlideTransition(config);
                    case 0x0D:
                    case 0x0E:
                        return new RampShape(config);
                }
                // Variants not listed, such as 0x05 or 0x0F, leave the inner switch; 0x0105, for
                // example, ends at StaticMesh.
                break;
            case 0x05:
                switch (variant) {
                    case 0x00:
                        return new ZoomTransition(config);
                    case 0x01:
                    case 0x02:
                        return new ScaleMesh(config);
                    case 0x03:
                    case 0x04:
                        return new BoxTileShape(config);
                    case 0x05:
                        return new ScaleTransition(config);
                }
                break;
            case 0x06:
                return new ShuffledTileTransition(config);
            case 0x07:
                // Only the lowest bit of the variant counts: 0x0700 and 0x0702 give WipeMesh, and
                // 0x0701 gives ReverseWipeMesh.
                return (variant & 1) == 0 ? new WipeMesh(config) : new ReverseWipeMesh(config);
            case 0x08:
                return new ShiftTransition(config);
            case 0x09:
            case 0x0A:
                return new SliceTransition(config);
            case 0x0B:
                return new GridShape(config);
            case 0x0C:
                return new ShuffledStripTransition(config);
            case 0x0D:
                return new StripeShape(config);
            case 0x0E:
                return new TileShape(config);
            case 0x0F:
                // The same odd/even test applies: 0x0F00 gives RampShape, and 0x0F03 gives
                // SlantShape.
                return (variant & 1) == 0 ? new RampShape(config) : new SlantShape(config);
            case 0x10:
                // Only variant 0 gives GridMesh; 0x1001 and 0x10FF both give GridTransitionMesh.
                return variant == 0 ? new GridMesh(config) : new GridTransitionMesh(config);
            case 0x11:
                return new CheckerMesh(config);
            case 0x12:
                return new TiledGridTransition(config);
            case 0x13:
                return new TransitionMesh(config);
            case 0x14:
                return new InvertedShape(config);
        }
        return new StaticMesh(config);
    }
}
