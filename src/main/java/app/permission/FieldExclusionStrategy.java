/*
 * A Gson exclusion strategy that skips any field whose name appears in the given array and never
 * skips a whole class.
 */
package app.permission;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * 按名称过滤：名称在给定列表中时匹配
 */
public class FieldExclusionStrategy implements ExclusionStrategy {

    public String[] fieldNames;

    public FieldExclusionStrategy(String[] fieldNames) {
        this.fieldNames = fieldNames;
    }

    // 若名称在列表中，则匹配
    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // Linear scan that compares each listed name with field.getName(). An empty list yields
        // false.
        String names[] = fieldNames;
        // For example, with names {"id", "name"} and field "name", index 0 does not match and
        // index 1 does, so the result is true.
        int length = names.length;

        int index = 0;
        String name;
        do {
            if (index >= length) {
                return false;
            }

            name = names[index];
            ++index;
        } while(!name.equals(field.getName()));

        return true;
    }

    @Override
    public boolean shouldSkipClass(Class<?> type) {
        // Whole classes are never excluded; only names are checked.
        return false;
    }
}
