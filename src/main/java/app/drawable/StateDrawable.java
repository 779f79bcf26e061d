/*
 * Abstract container drawable that chooses a child by matching the current state against a state
 * set stored for each child. Its StateCacheState extends the shared container state with a
 * `stateSets` array that runs parallel to the child array, indexed by the position `addChild`
 * returns. Subclasses implement `onStateChange`, typically calling `indexOfStateSet` to find the
 * first matching child, and `onMutate`, which `mutate` calls once. The drawable keeps a typed
 * reference to the same state object the base class holds.
 */
package app.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.StateSet;

/**
 * Container drawable that selects its child by matching the current state
 * against the state set recorded for each child.
 */
abstract class StateDrawable extends BaseContainerDrawable {
	private boolean mutated;
	/**
	 * Same object as the base container state, kept with its subclass type so `mutate` can call
	 * `onMutate`; it is assigned only when `setConstantState` receives a StateCacheState.
	 */
	private StateCacheState stateCache;
	
	StateDrawable(StateCacheState state) {
		super();
		
		if (state != null)
			setConstantState(state);
	}
	
	@Override
    public void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);
        // Re-runs state matching after the theme is applied, so the selected child is chosen again
        // against the current state.
        onStateChange(getState());
    }

	@Override
	abstract protected boolean onStateChange(int[] stateSet);
		
	@Override
	protected void setConstantState(ContainerState state) {
		super.setConstantState(state);
		if (state instanceof StateCacheState) {
			stateCache = (StateCacheState) state;
		}
	}
	
    /**
     * Builds a state set from the given attributes; attributes set to false
     * are stored as negative ids.
     */
    int[] extractStateSet(AttributeSet aset) {
		int count = aset.getAttributeCount();
		int[] states = new int[count];

		int i = 0;
		for (int j = 0; j < count; ++j) {
			final int id = aset.getAttributeNameResource(j);

            // Attributes that resolve to no resource id (0), and the `id` and `drawable`
            // attributes, describe the item rather than a state, so they are skipped. For example,
            // `state_pressed="false"` is stored as the negative of its id, which StateSet matching
            // reads as "must not be set".
            switch (id) {
            case 0:
            case android.R.attr.id:
            case android.R.attr.drawable:
                break;
            default:
            	boolean hasState = aset.getAttributeBooleanValue(j, false);
				states[i++] = hasState ? id : -id;
            }
		}

		// Skipped attributes leave unused trailing slots; trimming to the `i` filled entries drops
		// them.
		states = StateSet.trimStateSet(states, i);
		return states;
	}

	@Override
    public Drawable mutate() {
        // The flag makes the cache's `onMutate` run at most once, and only when the base mutate
        // returns this same drawable.
        if (!mutated && super.mutate() == this) {
            stateCache.onMutate();
            mutated = true;
        }

        return this;
    }
    
    abstract static class StateCacheState extends ContainerState {
    	int[][] stateSets;
    	
		StateCacheState(StateCacheState orig, StateDrawable owner, Resources res) {
			super(orig, owner, res);
			
			if (orig != null) {
				// A state built from another state shares its `stateSets` array; `onMutate` is the
				// hook where a subclass can give this state its own array.
				stateSets = orig.stateSets;
			} else {
				// Sized to the child capacity so that any position returned by `addChild` indexes
				// a slot.
				stateSets = new int[getCapacity()][];
			}
		}

        @Override
        abstract void onMutate();

		int addStateSet(int[] stateSet, Drawable drawable) {
			// The position from `addChild` is also this child's slot in `stateSets`; `growArray`
			// keeps the two arrays the same length.
			int pos = addChild(drawable);
			stateSets[pos] = stateSet;
			return pos;
		}

		int indexOfStateSet(int[] stateSet) {
		    final int[][] stateSets = this.stateSets;
		    
		    // Linear search in the order the children were added, so an earlier child wins a tie.
		    // An empty state set matches any state. The method returns -1 when nothing matches.
		    for (int i = 0, N = getChildCount(); i < N; i++) {
		        if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
		            return i;
		        }
		    }
		    
		    return -1;
		}

		@Override
        public void growArray(int oldSize, int newSize) {
            super.growArray(oldSize, newSize);
            int[][] newStateSets = new int[newSize][];
            // Only the first `oldSize` entries are copied; the new slots start as null.
            System.arraycopy(stateSets, 0, newStateSets, 0, oldSize);
            stateSets = newStateSets;
        }
    }
}
