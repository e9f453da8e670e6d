/*
 * Index checks and list reorderings for a course's ordered element kinds. The can-methods test
 * whether a move, a new start or a removal keeps a startable element first; canMove tries move on
 * a copy so the caller's list is untouched. move and rotate change the given list in place and
 * return false, with no change, on invalid indices.
 */
package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.List;

/** Pure list algebra for laying out and re-ordering a course's gates. */
public final class CourseOrder {
    private CourseOrder() {
    }

    public static boolean inside(int size, int index) {
        return index >= 0 && index < size;
    }

    public static boolean canMove(List<CourseElement> kinds, int from, int to) {
        if (!inside(kinds.size(), from) || !inside(kinds.size(), to) || from == to) {
            return false;
        }
        List<CourseElement> moved = new ArrayList<>(kinds);
        move(moved, from, to);
        // Example: [GATE, FLAG, GATE] moved from 2 to 0 becomes [GATE, GATE, FLAG], which is true;
        // moved from 0 to 2 it becomes [FLAG, GATE, GATE], which is false.
        return moved.getFirst().startable();
    }

    public static boolean canStart(List<CourseElement> kinds, int index) {
        return index > 0 && inside(kinds.size(), index) && kinds.get(index).startable();
    }

    public static boolean canRemove(List<CourseElement> kinds, int index) {
        // Index 0 may go only if it is the sole element or the next one can start the course.
        return inside(kinds.size(), index) && (index != 0 || kinds.size() == 1 || kinds.get(1).startable());
    }

    public static <T> boolean move(List<T> list, int from, int to) {
        if (!inside(list.size(), from) || !inside(list.size(), to) || from == to) {
            return false;
        }
        // Remove, then insert at the target index: [a, b, c, d] moved from 0 to 2 becomes [b, c,
        // a, d].
        list.add(to, list.remove(from));
        return true;
    }

    public static <T> boolean rotate(List<T> list, int index) {
        // Makes index the new first element while keeping the cyclic order: [a, b, c, d] with
        // index 2 becomes [c, d, a, b]; index 0 is rejected.
        if (index <= 0 || !inside(list.size(), index)) {
            return false;
        }
        List<T> head = new ArrayList<>(list.subList(0, index));
        list.subList(0, index).clear();
        list.addAll(head);
        return true;
    }
}
