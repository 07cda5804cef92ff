/**
 * A growable list of objects, used like a Vector (the actor, party, effect and text lists).
 * CLDC's Vector has no add/get/remove/clear, so the game keeps its own. The elements are
 * data[0..count-1]; count is the number of elements, the same value size() returns.
 */
public class ObjectList {
	public int count;
	private Object[] data;

	public ObjectList(int capacity) {
		data = new Object[capacity];
	}

	// Appends at the end; the array doubles when full.
	public void add(Object o) {
		if (count == data.length) {
			Object[] bigger = new Object[data.length * 2 + 1];
			System.arraycopy(data, 0, bigger, 0, count);
			data = bigger;
		}
		data[count++] = o;
	}

	public Object get(int index) {
		return data[index];
	}

	// Removes the element at index; the later elements move down by one.
	public void remove(int index) {
		System.arraycopy(data, index + 1, data, index, count - index - 1);
		count--;
		data[count] = null;
	}

	public int size() {
		return count;
	}

	public void clear() {
		for (int i = 0; i < count; i++) {
			data[i] = null;
		}
		count = 0;
	}
}
