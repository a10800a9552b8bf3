/*
 * Checks where SpriteFont puts pixels under the four flip values: for a single frame, both decoded
 * and cached; for an animation built from pieces; for a sequence entry that adds its own offset
 * and flip; and for the box that computeBounds reports. Host.Stopped exits the game first, so each
 * test drives its own sprite, drawing onto a white 24x24 image and comparing Fixture.drawn's
 * listing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Host.Stopped.class)
public class DrawTest {

    @Test
    public void drawFrameFlipsInTheDecodedAndTheCachedPath() {
        // One 3x2 frame with indices 1 2 3 over 3 0 0 gives rows r g b and b k k; flip 1 mirrors
        // left-right, 2 top-bottom, 3 both.
        SpriteFont sprite = Fixture.load(Fixture.sprite(new int[] {3, 2}, Fixture.OPAQUE, 0x5602,
            new byte[][] {{1, 2, 3, 3, 0, 0}}));
        String[] flipped = {
            "r:4,4 g:5,4 b:6,4 b:4,5 k:5,5 k:6,5", "b:4,4 g:5,4 r:6,4 k:4,5 k:5,5 b:6,5",
            "b:4,4 k:5,4 k:6,4 r:4,5 g:5,5 b:6,5", "k:4,4 k:5,4 b:6,4 b:4,5 g:5,5 r:6,5"};
        // The second pass runs after cachePalette, so the decoded and cached paths must flip
        // alike.
        for (int cached = 0; cached < 2; cached++) {
            for (int flip = 0; flip < 4; flip++) {
                Image image = Fixture.image(0xFFFFFF);
                sprite.drawFrame(image.getGraphics(), 0, 4, 4, flip);
                assertEquals(flipped[flip], Fixture.drawn(image, 0xFFFFFF));
            }
            sprite.cachePalette(0, 0, -1, -1);
        }
    }

    @Test
    public void animationsAndSequencesPlaceTheirPiecesMirroredUnderFlips() {
        // animation frame 0: frame 0 (red, green) at 0,0 and frame 1 (blue) at 3,1; its sequence
        // shows it at 2,-1 flipped horizontally
        SpriteFont sprite = Fixture.load(Fixture.sprite(0x1000000, new int[] {2, 1, 1, 1},
            new int[] {0, 0, 0, 0, 1, 3, 1, 0}, new int[] {2, 0}, new int[] {0, 1, 2, -1, 1}, Fixture.OPAQUE, 0x5602,
            new byte[][] {{1, 2}, {3}}));
        // A horizontal flip mirrors each piece about the origin, x becoming origin - x - width, so
        // the 1-pixel blue piece at 3 moves from 11 to 8 - 3 - 1 = 4.
        String[] flipped = {"r:8,8 g:9,8 b:11,9", "g:6,8 r:7,8 b:4,9", "b:11,6 r:8,7 g:9,7", "b:4,6 g:6,7 r:7,7"};
        for (int flip = 0; flip < 4; flip++) {
            Image image = Fixture.image(0xFFFFFF);
            sprite.drawAnimation(image.getGraphics(), 0, 8, 8, flip);
            assertEquals(flipped[flip], Fixture.drawn(image, 0xFFFFFF));
        }
        // The entry's flip combines with the call's: with flip 1 both mirror and cancel, so red
        // and green come back in order, at 8 - 2 = 6.
        String[] sequenced = {"g:8,7 r:9,7 b:6,8", "r:6,7 g:7,7 b:9,8"};
        for (int flip = 0; flip < 2; flip++) {
            Image image = Fixture.image(0xFFFFFF);
            sprite.drawSequenceFrame(image.getGraphics(), 0, 0, 8, 8, flip);
            assertEquals(sequenced[flip], Fixture.drawn(image, 0xFFFFFF));
        }
    }

    @Test
    public void computeBoundsCoversEveryPieceWithAndWithoutFlips() {
        // animation frame 0: a 2x1 frame at 0,0 and a 1x1 at 3,1; animation frame 1: the same at 0,0 and -1,-3
        SpriteFont sprite = Fixture.load(Fixture.sprite(0x1000000, new int[] {2, 1, 1, 1},
            new int[] {0, 0, 0, 0, 1, 3, 1, 0, 0, 0, 0, 0, 1, -1, -3, 0}, new int[] {2, 0, 2, 2}, new int[0],
            Fixture.OPAQUE, 0x5602, new byte[][] {{1, 2}, {3}}));
        // Each case is animation, flip, then the expected left, top, right and bottom, with right
        // and bottom exclusive: animation 0 unflipped at 5,5 spans x 5 to 5 + 3 + 1 = 9 and y 5 to
        // 5 + 1 + 1 = 7.
        int[][] cases = {{0, 0, 5, 5, 9, 7}, {0, 1, 1, 5, 5, 7}, {1, 0, 4, 2, 7, 6}, {1, 3, 3, 4, 6, 8}};
        for (int i = 0; i < cases.length; i++) {
            int[] box = new int[4];
            sprite.computeBounds(box, cases[i][0], 5, 5, cases[i][1]);
            assertArrayEquals(new int[] {cases[i][2], cases[i][3], cases[i][4], cases[i][5]}, box);
        }
    }
}
