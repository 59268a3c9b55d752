package d;

/**
 * In AppCompatDialog, g returns null and k and m do nothing.
 */
public interface AppCompatCallback {
    h.b_2 g(h.b_2.a_2 callback);
    void k(h.b_2 mode);
    void m(h.b_2 mode);
}
