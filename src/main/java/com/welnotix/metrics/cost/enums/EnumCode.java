package com.welnotix.metrics.cost.enums;

/**
 * Interface from which {@link Enum}s can implement to register known operation codes.
 *
 * <p>Expected to be used in conjunction with {@link EnumCostReporter}.
 */
public interface EnumCode<T extends Enum<T> & EnumCode<T>> {

    /**
     * @return the operation code associated with the enum instance.
     */
    String getCode();

    /**
     * @param clazz the enum class to find an enum instance for.
     * @param code the operation code.
     * @return the enum instance with the given operation code, or if no such instance exists,
     *     {@code null}.
     */
    static <T extends Enum<T> & EnumCode<T>> T fromCode(Class<T> clazz, String code) {
        // A null code matches no constant and yields null instead of throwing.
        if (code != null) {
            for (T value : clazz.getEnumConstants()) {
                // Comparing from the code side means a constant whose getCode() is null never
                // matches; with duplicate codes, the first declared constant wins.
                if (code.equals(value.getCode())) {
                    return value;
                }
            }
        }
        return null;
    }
}
