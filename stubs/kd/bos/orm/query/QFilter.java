// Stand-in for the platform's QFilter: one condition, "=" or "in", on a property path.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** Whether a row whose property holds actual meets the condition. */
    public boolean matches(Object actual) {
        if ("in".equalsIgnoreCase(cp)) {
            return ((Collection<?>) value).contains(actual);
        }
        if ("=".equals(cp)) {
            return Objects.equals(value, actual);
        }
        throw new UnsupportedOperationException("the stand-in filters with = and in only: " + cp);
    }
}
