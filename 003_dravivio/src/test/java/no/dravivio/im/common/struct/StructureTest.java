package no.dravivio.im.common.struct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import no.dravivio.common.val.AxxEnum;
import no.dravivio.im.common.CBKLM;
import no.dravivio.im.common.DCBKLM;
import no.dravivio.mgt.MOID;

import org.junit.Test;

/**
 * Containment of container ids and the state of structure points.
 */
public class StructureTest {

    /** A point whose goal is its value: 1 = one level down, 2 = two levels down. */
    static class Point extends CommonAbstractStructurePoint implements AUG1Point {
        private final String hint;

        Point(String hint, int value, char initialState) {
            this.hint = hint;
            this.struct = new AxxEnum(value);
            this.state = initialState;
            init();
        }

        void add(Point child) {
            currentChildren.add(child);
        }

        void remove(Point child) {
            currentChildren.remove(child);
            deletedChildren.add(child);
        }

        public String getDisplayHint() {
            return hint;
        }

        public String getMoidClass() {
            return "test.Point";
        }

        public List getApplyCommands(MOID entryPoint) {
            return Collections.EMPTY_LIST;
        }

        public void assimilate(CommonAbstractStructurePoint point) {
            adoptChildren(point);
        }

        protected AxxEnum getValueInStructure(int goal) {
            return new AxxEnum(goal);
        }

        protected int interpretGoal(AxxEnum targetStruct) {
            return targetStruct.value();
        }

        protected AxxEnum makeEnum(int value) {
            return new AxxEnum(value);
        }
    }

    static class TestStructure extends Structure {
        TestStructure(List roots) {
            structurePoints.addAll(roots);
        }

        public void applyStructure(List points) {
            structurePoints.addAll(points);
        }

        public List getApplyCommands(MOID entryPoint) {
            return Collections.EMPTY_LIST;
        }
    }

    @Test
    public void containerIdContainment() {
        CBKLM au4 = new CBKLM(new byte[] {1, 0, 0, 0, 0});
        CBKLM tu12 = new CBKLM(new byte[] {1, 2, 3, 1, 1});
        CBKLM otherAu4 = new CBKLM(new byte[] {2, 2, 3, 1, 1});
        assertTrue(au4.contains(tu12));
        assertFalse(au4.contains(otherAu4));
        assertFalse(tu12.contains(au4));
        assertTrue(tu12.contains(tu12));

        // a six byte id starting with 1 is compared shifted against a five byte one
        DCBKLM d = new DCBKLM(new byte[] {1, 1, 2, 0, 0, 0});
        assertTrue(d.contains(tu12));
        assertTrue(au4.contains(new DCBKLM(new byte[] {1, 1, 2, 3, 1, 1})));
        assertFalse(d.contains(otherAu4));
    }

    @Test
    public void pointsOfAClassAtAnyDepth() {
        Point root = new Point("AUG-1 #1", 1, 'u');
        Point child = new Point("TUG-3 #1", 1, 'u');
        Point grandChild = new Point("TUG-2 #1", 2, 'u');
        root.add(child);
        child.add(grandChild);
        Structure s = new TestStructure(Collections.singletonList(root));
        List<AUG1Point> all = s.getStructurePointList(AUG1Point.class);
        assertEquals(3, all.size());
        assertEquals(root, all.get(0));
        assertEquals(grandChild, all.get(2));
        assertEquals(0, s.getStructurePointList(TUG3Point.class).size());
    }

    @Test
    public void applyChangesAndResetRestores() {
        Point root = new Point("AUG-1 #1", 1, 'u');
        Point child = new Point("TUG-3 #1", 1, 'u');
        root.add(child);

        root.applyValue(new AxxEnum(2));
        assertEquals(2, root.getStructureValue().value());
        assertEquals('c', root.getState());

        // back at the value it was read with: unchanged again
        root.applyValue(new AxxEnum(1));
        assertEquals('u', root.getState());

        root.applyValue(new AxxEnum(2));
        root.remove(child);
        List altered = root.getAltredStructurePoints();
        assertEquals(1, altered.size());
        assertEquals('d', child.getState());

        Structure s = new TestStructure(Collections.singletonList(root));
        s.reset();
        assertEquals(1, root.getStructureValue().value());
        assertEquals('u', root.getState());
        assertEquals(1, root.getChildren().size());
        assertEquals('u', child.getState());
    }

    @Test
    public void newPointStaysNew() {
        Point p = new Point("AUG-4 #1", 1, 'n');
        p.applyValue(new AxxEnum(2));
        assertEquals('n', p.getState());
    }
}
