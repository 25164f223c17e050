package app.permission;

import b.a.b.a_2;
import b.a.b.b_2;

/**
 * 按名称过滤：名称在给定列表中时匹配
 */
public class PermissionFilter implements a_2 {

    public String[] permissions;

    public PermissionFilter(String[] permissions) {
        this.permissions = permissions;
    }

    // 若名称在列表中，则匹配
    @Override
    public boolean b(b_2 permission) {
        // Linear scan that compares each listed name with permission.a(). An empty list yields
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
        } while(!name.equals(permission.a()));

        return true;
    }

    /**
     * Matching by type never succeeds; only name matching applies.
     */
    @Override
    public boolean a(Class<?> type) {
        return false;
    }
}
