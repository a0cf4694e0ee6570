package cn.zennozo.support.runtime.android.libmewutil;

public final class TypeSolution {

    private TypeSolution() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T)object;
    }

    /**
     * Whether superclass is cls itself or one of the classes that cls extends.
     */
    public static boolean isSuperclass(Class<?> cls, Class<?> superclass) {
        for (Class<?> current = cls; current != null; current = current.getSuperclass()) {
            if (current == superclass) {
                return true;
            }
        }
        return false;
    }
}
