/*
 * Interface extending s_2 with one method, b, returning a j_2.
 */
package t1;

import androidx.lifecycle.s_2;

import d6.j_2;

public interface e_2 extends s_2 {
    j_2 b();
}
