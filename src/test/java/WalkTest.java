import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Walkability, which walking on the map rests on: a 4x3 map of 16-px tiles, grass (bit 15 set)
 * with a wall tile at column 2, row 1. Positions are the foot of a tile: x of its left edge, y one
 * pixel above its bottom.
 */
public class WalkTest {

    MapScene map;

    @Before
    public void map() {
        MapScene.tileWidth = 16;
        MapScene.tileHeight = 16;
        MapScene.mapDims = new int[] {4, 3};
        MapScene.layerCount = 1;
        // Column-major: index = column * 3 + row, so index 7 is column 2, row 1, the wall.
        MapScene.tileData = new byte[][] {{0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0}}; // column by column
        // Kind 0, grass, has the walk bit (bit 15); kind 1 has no flags, so it blocks.
        MapScene.tileFlags = new short[][] {{(short) 0x8000, 0}};
        map = new MapScene(null, 640, 360);
    }

    @Test
    public void grassIsOpenWallsAndTheEdgeAreNot() {
        assertTrue(map.canMoveTo(16, 31));
        assertFalse(map.canMoveTo(32, 31)); // the wall
        // Column 3, row 2: the last tile of the map is still open.
        assertTrue(map.canMoveTo(48, 47));
        assertFalse(map.canMoveTo(-16, 31));
        assertFalse(map.canMoveTo(64, 31));
        assertFalse(map.canMoveTo(16, 14));
        // Row 3 lies below the map's three rows.
        assertFalse(map.canMoveTo(16, 63));
    }

    @Test
    public void anUpperLayerBlocksOnlyWithATileWithoutTheWalkBit() {
        MapScene.layerCount = 2;
        // Layer 2 has -1 (no tile) everywhere but index 1 (column 0, row 1), which holds kind 0.
        // That kind's flags on this layer are 0, so it is a roof.
        MapScene.tileData = new byte[][] {MapScene.tileData[0], {-1, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
        MapScene.tileFlags = new short[][] {MapScene.tileFlags[0], {0}};
        assertTrue(map.canMoveTo(0, 15)); // nothing above
        assertFalse(map.canMoveTo(0, 31)); // a roof
        // Removing the ground tile under (0, 15) blocks it even with nothing above.
        MapScene.tileData[0][0] = -1;
        assertFalse(map.canMoveTo(0, 15)); // no ground
    }

    @Test
    public void decorationsBlockTheirCollisionBox() {
        // Item rows: kind id, then collision width and height in the last two columns. Decor rows:
        // kind, x, y, transform.
        MapScene.itemTable = new short[][] {{1, 0, 0, 0, 0, 16, 16}, {2, 0, 0, 0, 0, 0, 0}};
        MapScene.decorList = new short[][] {{1, 16, 32, 0}, {2, 48, 32, 0}, {9, 0, 32, 0}};
        // The result is the index in decorList, here row 0.
        assertEquals(0, map.findDecorAt(16, 31, 16, 16));
        assertEquals(-1, map.findDecorAt(48, 31, 16, 16)); // no collision size
        assertEquals(-1, map.findDecorAt(0, 31, 16, 16)); // a kind not in the table
        assertEquals(-1, map.findDecorAt(16, 47, 16, 16));
    }

    @Test
    public void anActorStepsOntoATargetUnderSixPixelsAwayAndDrawsNoAnimationBelowZero() {
        PlayerActor actor = new PlayerActor(null, 1);
        actor.posX = 16;
        actor.posY = 31;
        // 4 px away is under six, so the target becomes the only waypoint.
        actor.moveTo(new short[] {20, 31});
        assertEquals(1, actor.waypoints.length);
        assertEquals(20, actor.waypoints[0][0]);
        // 3 px on each axis.
        actor.moveTo(new short[] {19, 34}); // as far on both axes
        assertEquals(34, actor.waypoints[0][1]);
        actor.setAnimation(-4);
        // A negative animation must draw nothing and not throw.
        actor.drawAnimation(16, 31, 0);
    }
}
