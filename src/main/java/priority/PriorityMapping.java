/*
 * Converts between transport Priority constants and small integer codes in both directions, using
 * one fixed table built at class load. The EnumMap maps a Priority to its int and the SparseArray
 * maps back, so both must hold the same three pairs.
 */
package priority;

import android.util.SparseArray;

import java.util.EnumMap;
import java.util.Iterator;

import com.google.android.datatransport.Priority;

public final class PriorityMapping {

    private static EnumMap<Priority, Integer> valueByPriority;
    private static SparseArray<Priority> priorityByValue;

    static {
        priorityByValue = new SparseArray<>();
        valueByPriority = new EnumMap<>(Priority.class);
        valueByPriority.put(Priority.DEFAULT, 0);
        valueByPriority.put(Priority.VERY_LOW, 1);
        valueByPriority.put(Priority.HIGHEST, 2);
        // Builds the reverse table from the forward one so the two cannot drift apart; each pair
        // is added once, keyed by its code.
        Iterator iterator = valueByPriority.keySet().iterator();

        while(iterator.hasNext()) {
            Priority priority = (Priority)iterator.next();
            priorityByValue.append(valueByPriority.get(priority), priority);
        }

    }

    public PriorityMapping() {
    }

    /**
     * For example, HIGHEST gives 2. Any Priority not in the table, including null, throws
     * IllegalStateException.
     */
    public static int toValue(Priority priority) {
        Integer num = valueByPriority.get(priority);
        if (num != null) {
            return num.intValue();
        } else {
            throw new IllegalStateException("PriorityMapping is missing known Priority value " + priority);
        }
    }

    /**
     * For example, 1 gives VERY_LOW. A code outside 0 to 2 throws IllegalArgumentException.
     */
    public static Priority toPriority(int value) {
        Priority priority = priorityByValue.get(value);
        if (priority != null) {
            return priority;
        } else {
            throw new IllegalArgumentException("Unknown Priority for value " + value);
        }
    }
}
