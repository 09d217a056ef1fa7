package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Registry of the yf1 listeners. */
public class xf1 {
    private static final xf1 INSTANCE = new xf1();

    public final List<yf1> l = new ArrayList<>();

    public static xf1 d() {
        return INSTANCE;
    }
}
