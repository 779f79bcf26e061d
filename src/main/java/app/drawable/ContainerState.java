package app.drawable;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * The children of a BaseContainerDrawable, in the order they were added.
 */
abstract class ContainerState {
	final BaseContainerDrawable owner;
	Drawable[] children;
	int childCount;
	
	ContainerState(ContainerState orig, BaseContainerDrawable owner, Resources res) {
		this.owner = owner;
		
		if (orig != null) {
			// Each child is copied through its constant state where it has one, so the new owner
			// does not share drawables (bounds, state) with the original.
			children = new Drawable[orig.getCapacity()];
			childCount = orig.childCount;
			for (int i = 0; i < childCount; i++) {
				Drawable.ConstantState cs = orig.children[i].getConstantState();
				children[i] = cs != null ? cs.newDrawable(res) : orig.children[i];
				children[i].setCallback(owner);
			}
		} else {
			children = new Drawable[10];
			childCount = 0;
		}
	}
	
	abstract void onMutate();
	
	final int getCapacity() {
		return children.length;
	}
	
	final int getChildCount() {
		return childCount;
	}
	
	int addChild(Drawable drawable) {
		final int pos = childCount;
		if (pos >= children.length) {
			growArray(pos, pos + 10);
		}
		drawable.setCallback(owner);
		children[pos] = drawable;
		childCount++;
		return pos;
	}
	
	public void growArray(int oldSize, int newSize) {
		Drawable[] newChildren = new Drawable[newSize];
		System.arraycopy(children, 0, newChildren, 0, oldSize);
		children = newChildren;
	}
}
