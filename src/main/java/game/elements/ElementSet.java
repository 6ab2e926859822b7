/*
 * Holds a z-ordered set of elements and steps them each frame, buffering structural changes so the
 * sorted set is not modified while it is iterated. add, remove and reorder only record requests in
 * lists that each have their own lock. gameStep first steps every live element not queued for
 * removal, then applies removals with onRemove, then additions with onAdd, and finally reorders.
 * Exceptions from a single element are logged so the rest of the frame continues, and any other
 * failure is logged with the phase reached.
 */
package game.elements;

import app.CoreApplication;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class ElementSet {
	/**
	 * Sorted by zOrder, then by element number; the TreeSet uses this comparator for equality, so
	 * an element's zOrder must not change while it is inside or lookups and removals miss it.
	 */
	private final Set<Element> elements;
	private final ArrayList<Element> addElements;
	private final ArrayList<Element> removeElements;
	private final ArrayList<Element> reorderElements;
	/**
	 * Reusable snapshots of the pending lists, so onRemove and onAdd run without holding the list
	 * locks.
	 */
	private final ArrayList<Element> tmpRemoveArray;
	private final ArrayList<Element> tmpAddArray;
	private final String name;

	public ElementSet( String name ) {
		this.name = name;
		addElements = new ArrayList<>();
		removeElements = new ArrayList<>();
		reorderElements = new ArrayList<>();
		tmpRemoveArray = new ArrayList<>(removeElements);
		tmpAddArray = new ArrayList<>(addElements);
		elements = new TreeSet<>(new Comparator<Element>() {

			@Override
			public int compare(Element e1, Element e2) {

				int i = Integer.compare(e1.getzOrder(), e2.getzOrder());
				if (i != 0) return i;

				return Integer.compare(e1.getNo(), e2.getNo());
			}
		});
	}

	public String getName() {
		return name;
	}

	public Set<Element> getElements() {
		return elements;
	}

	public void add(Element e) {
		synchronized (addElements) {
			addElements.add(e);
		}
	}

	/**
	 * A duplicate request is not queued twice; it only produces a log line, written after the lock
	 * is released.
	 */
	public void remove(Element e) {
		int err = 0;
		synchronized (removeElements) {
			if (removeElements.contains(e))
				err = 1;
			else {
				err = 2;
				removeElements.add(e);
			}
		}
		if (err == 1) {
			String s = String.format(Locale.ENGLISH,"ElementSet.remove() %s already in removeElements!", e.getName());
			CoreApplication.logMsg(s);
		}
	}

	/**
	 * Counts elements still pending addition as contained, and also counts those pending removal
	 * until gameStep applies it.
	 */
	public boolean contains(Element e) {
		synchronized (addElements) {
			synchronized (elements) {
				return (addElements.contains(e) || elements.contains(e));
			}
		}
	}

	/**
	 * Only the pending zOrder changes now; the real zOrder is switched in gameStep after the
	 * element is out of the sorted set. A second call before the next step just overwrites the
	 * pending value.
	 */
	public void reorder(Element e, int newzOrder) {
		synchronized (reorderElements) {
			if (!reorderElements.contains(e))
				reorderElements.add(e);
			e.setNewzOrder(newzOrder);
		}
	}

	public void clear() {
		synchronized (elements) {
			elements.clear();
		}
		synchronized (addElements) {
			addElements.clear();
		}
		synchronized (removeElements) {
			removeElements.clear();
		}
		synchronized (reorderElements) {
			reorderElements.clear();
		}
	}

	public void gameStep(double delta) {
		// Records the phase reached (0 stepping, 1 removing, 2 adding and reordering) for the
		// outer error log.
		int err = 0;
		int i = 0;
		try {
			synchronized (elements) {
				for (Element e : elements) {
					i++;
					synchronized (removeElements) {
						// Elements already queued for removal are not stepped again, so a DONE
						// element does not queue itself a second time.
						if (removeElements.contains(e))
							continue;
					}
					if (e != null) {
						try {
							e.gameStep(delta);
						} catch (Exception ee) {
							String s = String.format(Locale.ENGLISH,"ElementSet.gameStep() %d/%d (%s) err=%s", i, elements.size(), e.getName(), ee.getMessage());
							CoreApplication.logMsg(s, true);
						}
					}
				}
			}
			err = 1;
			tmpRemoveArray.clear();
			synchronized (removeElements) {
				tmpRemoveArray.addAll(removeElements);
				removeElements.clear();
			}
			for (Element e : tmpRemoveArray) {
				try {
					e.onRemove();
				} catch (Exception ee) {
					String s = String.format(Locale.ENGLISH,"ElementSet.gameStep() %d/%d (%s) removeArray.onRemove() err=%s", i, elements.size(), e.getName(), ee.getMessage());
					CoreApplication.logMsg(s, true);
				}
			}
			int sz0;
			int sz1;
			int sz2;
			synchronized (elements) {
				for (Element e : tmpRemoveArray)
					if (!elements.contains(e))
						CoreApplication.logMsg(String.format("ElementSet.gameStep() removeElements contained (%s) not in elements.", e.getName()));
				sz0 = elements.size();
				elements.removeAll(tmpRemoveArray);
				synchronized (reorderElements) {
					reorderElements.removeAll(tmpRemoveArray);
				}
				sz1 = elements.size();
				sz2 = tmpRemoveArray.size();
			}
			// The set should shrink by exactly the number of queued removals; a mismatch, such as
			// a queued element that was never added, is only logged.
			if (sz0 != sz1+sz2)
				CoreApplication.logMsg(String.format(Locale.ENGLISH,"ElementSet.gameStep() removeElements nesoulad: %d != %d + %d", sz0, sz1, sz2));

			err = 2;
			tmpAddArray.clear();
			synchronized (addElements) {
				tmpAddArray.addAll(addElements);
				addElements.clear();
			}
			for (Element e : tmpAddArray) {
				try {
					// The container link is set before onAdd, and elements join the sorted set
					// only after every hook has run.
					e.setElementContainer(this);
					e.onAdd();
				} catch (Exception ee) {
					String s = String.format(Locale.ENGLISH,"ElementSet.gameStep() addArray %s.onAdd() %d/%d err=%s", e.getName(), i, elements.size(), ee.getMessage());
					CoreApplication.logMsg(s, true);
				}
			}
			synchronized (elements) {
				elements.addAll(tmpAddArray);

				synchronized (reorderElements) {
					if (!reorderElements.isEmpty()) {
						boolean b = true;
						// Removal repeats until removeAll reports no change, and it happens while
						// the old zOrder is still in place, since the comparator would not find an
						// element under its new one.
						while (b) {
							synchronized (reorderElements) {
								b = elements.removeAll(reorderElements);
							}
						}
						for (Element e : reorderElements)
							e.useNewzOrder();
						// re-insert so the sorted set places them by their new z-order
						elements.addAll(reorderElements);
						reorderElements.clear();
					}
				}
			}
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "ElementSet.gameStep() err=%d", err), true);
		}

	}

}
