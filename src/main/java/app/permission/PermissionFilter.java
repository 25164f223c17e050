package app.permission;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * 按名称过滤：名称在给定列表中时匹配
 */
public class PermissionFilter implements ExclusionStrategy {

    public String[] permissions;

    public PermissionFilter(String[] permissions) {
        this.permissions = permissions;
    }

    // 若名称在列表中，则匹配
    @Override
    public boolean shouldSkipField(FieldAttributes permission) {
        // Linear scan that compares each listed name with permission.getName(). An empty list yields
        // false.
        String names[] = permissions;
        String array[] = names;
        int length = names.length;

        int index = 0;
        String name;
        do {
            if (index >= length) {
                return false;
            }

            name = array[index];
            ++index;
        } while(!name.equals(permission.getName()));

        return true;
    }

    /**
     * Matching by type never succeeds; only name matching applies.
     */
    @Override
    public boolean shouldSkipClass(Class<?> type) {
        return false;
    }
}
