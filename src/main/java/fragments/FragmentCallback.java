/*
 * Declares two methods: one answers whether a step may go ahead, the other carries it out.
 */
package fragments;

public interface FragmentCallback {

    public boolean canProceed();

    public void proceed();
}
