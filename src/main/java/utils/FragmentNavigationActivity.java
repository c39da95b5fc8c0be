/*
 * Keeps a stack of fragments in one container supplied by a subclass, pushing and popping them
 * with 250 ms horizontal slide animations. The tag list mirrors the stack (index 0 is the root,
 * the last entry is the top) and is kept across instance-state saves. Every push after the first
 * adds one back-stack entry, so pops reverse those transactions and shrink the tag list. The
 * animating flag makes pushes, pops and the back key do nothing until a running slide's listener
 * clears it. The back key pops while more than one fragment is stacked, and activity results go to
 * the fragment currently in the container.
 */
package utils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.UUID;

public class FragmentNavigationActivity extends FragmentActivity {

    final String initialFragmentTag = "initialFragment";

    /**
     * False until the first push, which therefore stays off the back stack and becomes a root that
     * pops never remove; onCreate sets it from the restored tag list.
     */
    protected boolean initialFragmentAdded = false;
    /**
     * True while a slide runs; cleared in an onAnimationEnd listener, or at once when a pop or
     * pop-to-root runs without animation.
     */
    protected boolean animating = false;
    /**
     * Tags of the stacked fragments in push order; the back stack holds one entry fewer than this
     * list.
     */
    protected ArrayList<String> fragmentTags;

    /**
     * Called on a fragment when a push or a pop makes it the top fragment.
     */
    public interface FragmentNavigationFragment {
        public void onBecomeActiveFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            fragmentTags = savedInstanceState.getStringArrayList("fragmentTags");
        }
        // Null when there is no saved bundle or it lacks the key; an empty list then means nothing
        // has been pushed.
        if (fragmentTags == null) {
            fragmentTags = new ArrayList<String>();
        }
        // A restored stack already has its root, so later pushes go on the back stack again.
        initialFragmentAdded = isInitialFragmentPresent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("fragmentTags", fragmentTags);
    }

    public FrameLayout onCreateFragmentContainer() {
        return null;
    }

    public Fragment onCreateInitialFragment() {
        return null;
    }

    /**
     * Subclasses must override this; every push, pop and forwarded activity result reads the
     * container id from it.
     */
    public int getFragmentContainerId() {
        throw new ClassCastException(toString() + " must override getFragmentContainerId()");
    }

    public void pushFragment(Fragment inFragment, boolean animated) {
        // A fresh random UUID per push keeps tags distinct, so a lookup by tag finds the fragment
        // this push added.
        String tag = UUID.randomUUID().toString();
        pushFragment(inFragment, animated, tag);
    }

    public void pushFragment(Fragment inFragment, boolean animated, String tag) {

        // A push that arrives while a slide runs is dropped, not queued.
        if (!animating) {

            checkTagStackConsistency();

            int containerId = getFragmentContainerId();

            final ViewGroup container = (ViewGroup) findViewById(containerId);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // An animated push uses add so the old view stays in the container and can slide out.
            // A plain push after the root uses replace, which tears down the old fragment's view.
            // That is why the pops check for a null view. The very first push always adds.
            if (!animated && initialFragmentAdded) {
                transaction.replace(containerId, inFragment, tag);
            } else {
                transaction.add(containerId, inFragment, tag);
            }

            // Example: pushing A, then B, then C gives tags [A, B, C] and two back-stack entries,
            // one each for B and C.
            if (initialFragmentAdded) {
                transaction.addToBackStack(null);
            }

            // Read before commit, so this is the fragment being covered, or null on the first
            // push.
            Fragment outFragment = getSupportFragmentManager().findFragmentById(containerId);

            transaction.commitAllowingStateLoss();

            // Runs the transaction now so the new fragment's view exists before it is animated.
            getSupportFragmentManager().executePendingTransactions();

            if (animated) {

                animating = true;

                if (outFragment != null) {

                    // Slides the covered view left by its own width. Removing an animating view
                    // keeps it drawn as a disappearing child until the slide ends.
                    TranslateAnimation animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                    );
                    animation.setDuration(250);
                    View view = outFragment.getView();
                    view.startAnimation(animation);
                    container.removeView(view);
                }

                // The incoming view starts one width to the right and slides to its place.
                TranslateAnimation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                );
                animation.setDuration(250);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Drops the covered view that was kept drawing during the slide and
                        // re-enables navigation.
                        container.clearDisappearingChildren();
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                View view = inFragment.getView();
                view.startAnimation(animation);
                // Makes the incoming view draw above the disappearing one.
                container.bringChildToFront(view);
            }

            // Recorded for animated and plain pushes alike, after the transaction has run.
            fragmentTags.add(tag);
            initialFragmentAdded = true;

            if (inFragment instanceof FragmentNavigationFragment) {
                ((FragmentNavigationFragment) inFragment).onBecomeActiveFragment();
            }
        }
    }

    public void popFragment(boolean animated) {

        Fragment inFragment = null;

        if (!animating) {

            // Set before any work; each branch below clears it, in a listener or directly.
            animating = true;

            checkTagStackConsistency();

            FragmentManager fragmentManager = getSupportFragmentManager();

            int containerId = getFragmentContainerId();

            final ViewGroup container = (ViewGroup) findViewById(containerId);

            // With two or more entries, the fragment just below the top is the one returning; its
            // onResume is called directly here.
            if (fragmentTags.size() > 1) {
                String inTag = fragmentTags.get(fragmentTags.size() - 2);
                inFragment = fragmentManager.findFragmentByTag(inTag);
                inFragment.onResume();
            }

            // A fragment that a plain push replaced has no view to slide in; the back stack
            // brings it back without animation.
            if (animated && (inFragment == null || inFragment.getView() != null)) {

                // The top tag names the fragment that leaves.
                String outTag = fragmentTags.get(fragmentTags.size() - 1);
                Fragment outFragment = fragmentManager.findFragmentByTag(outTag);

                // The leaving view slides right by its own width; it is removed at once but keeps
                // drawing until the slide ends.
                TranslateAnimation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                );
                animation.setDuration(250);
                View view = outFragment.getView();
                view.startAnimation(animation);
                container.removeView(view);

                if (fragmentTags.size() > 1) {
                    String inTag = fragmentTags.get(fragmentTags.size() - 2);
                    inFragment = fragmentManager.findFragmentByTag(inTag);

                    // The returning view starts one width to the left and slides in.
                    animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                    );
                    animation.setDuration(250);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The back-stack pop that reverses the top push waits until the slide
                            // has finished.
                            getSupportFragmentManager().popBackStackImmediate();
                            container.clearDisappearingChildren();
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    view = inFragment.getView();
                    view.startAnimation(animation);
                    // An animated push took this view out of the container. Removing it first
                    // keeps addView from failing on a view that still has a parent; adding it
                    // again puts it back as the top child.
                    container.removeView(view);
                    container.addView(view);
                    container.bringChildToFront(view);
                }
            } else {
                // Without animation the push is reversed at once.
                getSupportFragmentManager().popBackStackImmediate();
                container.clearDisappearingChildren();
                // An animated push took the returning view out of the container; it goes back in.
                if (inFragment != null && inFragment.getView() != null && inFragment.getView().getParent() == null) {
                    container.addView(inFragment.getView());
                }
                animating = false;
            }

            // The tag goes now, even while an animated pop's back-stack pop is still pending, so
            // getTopFragment already returns the returning fragment.
            fragmentTags.remove(fragmentTags.size() - 1);
        }

        // inFragment stays null when the call was ignored or the stack had one entry, so the
        // callback only fires for a fragment that a pop uncovered.
        if (inFragment != null && inFragment instanceof FragmentNavigationFragment) {
            ((FragmentNavigationFragment) inFragment).onBecomeActiveFragment();
        }
    }

    public void popToRootFragment(boolean animated) {

        // Needs at least two stacked fragments and no running slide.
        if (fragmentTags.size() > 1  && !animating) {

            animating = true;

            checkTagStackConsistency();

            FragmentManager fragmentManager = getSupportFragmentManager();

            int containerId = getFragmentContainerId();

            final ViewGroup container = (ViewGroup) findViewById(containerId);

            if (fragmentTags.size() > 1) {
                String inTag = fragmentTags.get(0);
                Fragment inFragment = fragmentManager.findFragmentByTag(inTag);
                inFragment.onResume();
            }

            // Null when a plain push replaced the root, so the root cannot slide in.
            View rootView = fragmentManager.findFragmentByTag(fragmentTags.get(0)).getView();
            // A root that a plain push replaced has no view to slide in; the back stack brings it
            // back without animation.
            if (animated && rootView != null) {

                // Only the top fragment slides out; the fragments between it and the root are
                // popped without animation.
                String outTag = fragmentTags.get(fragmentTags.size() - 1);
                Fragment outFragment = fragmentManager.findFragmentByTag(outTag);

                TranslateAnimation animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                );
                animation.setDuration(250);
                View view = outFragment.getView();
                view.startAnimation(animation);
                container.removeView(view);

                if (fragmentTags.size() > 1) {
                    String inTag = fragmentTags.get(0);
                    Fragment inFragment = fragmentManager.findFragmentByTag(inTag);

                    animation = new TranslateAnimation(
                            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
                    );
                    animation.setDuration(250);
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // One back-stack pop per tag above the root. For example, tags [A, B,
                            // C] take two pops and leave [A].
                            while (fragmentTags.size() > 1) {
                                getSupportFragmentManager().popBackStackImmediate();
                                container.clearDisappearingChildren();
                                fragmentTags.remove(fragmentTags.size() - 1);
                            }
                            animating = false;
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    view = inFragment.getView();
                    view.startAnimation(animation);
                    container.removeView(view);
                    container.addView(view);
                    container.bringChildToFront(view);
                }
            } else {
                // The same unwinding done at once; here each tag is removed before its pop.
                while (fragmentTags.size() > 1) {
                    fragmentTags.remove(fragmentTags.size() - 1);
                    getSupportFragmentManager().popBackStackImmediate();
                }
                container.clearDisappearingChildren();
                // An animated push took the root's view out of the container; it goes back in.
                if (rootView != null && rootView.getParent() == null) {
                    container.addView(rootView);
                }
                animating = false;
            }
        }
    }

    /**
     * True once any tag is recorded, including tags restored from saved state.
     */
    public boolean isInitialFragmentPresent() {
        boolean present = false;
        if (fragmentTags.size() > 0) {
            present = true;
        }
        return present;
    }

    /**
     * Null when the stack is empty or the fragment manager holds no fragment with the top tag.
     */
    public Fragment getTopFragment() {
        Fragment fragment = null;
        if (fragmentTags.size() > 0) {
            String tag = fragmentTags.get(fragmentTags.size() - 1);
            fragment = getSupportFragmentManager().findFragmentByTag(tag);
        }
        return fragment;
    }

    /**
     * Empty here; it runs before each push, pop, pop-to-root and back-key pop, so an override can
     * inspect the tag list at those points.
     */
    public void checkTagStackConsistency() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Starts true, so a back key pressed during a slide is reported as handled.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While a transition is running the back key is consumed and ignored
            if (!animating) {
                checkTagStackConsistency();
                // Above the root, back pops with animation; at the root, the superclass handles
                // the key.
                if (fragmentTags.size() > 1) {
                    popFragment(true);
                } else {
                    result = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment the manager finds in the container gets the result.
        int containerId = getFragmentContainerId();
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(containerId);
        currentFragment.onActivityResult(requestCode, resultCode, data);
    }
}
