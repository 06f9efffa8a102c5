package de.milaro.utilities.visualization.util;

/**
 * Simple ring buffer:<br>
 * Each new element pushes all other elements one position back, which means
 * that <code>get(0)</code> is the element that has been inserted lastly.
 * If more elements are inserted than the capacity, the buffer will start
 * to overwrite the oldest element and so on.
 * 
 * 
 */
public class InverseRingBuffer<Item> {
	/**
	 * Array of items
	 */
	private Item[] ringBufferArray = null;
	/**
	 * Current index for inserting/overwriting elements
	 */
	private int currentElementIndex = 0;
	/**
	 * Number of elements in the buffer
	 */
	private int numberOfElements = 0;
	/**
	 * Capacity of the buffer
	 */
	private int capacity = 0;
	
	/**
	 * Create new buffer with given capacity
	 * 
	 * @param capacity
	 */
	@SuppressWarnings("unchecked")
	public InverseRingBuffer(int capacity) {
		// Capacity must be positive. Zero makes the modulo in insertItem and get throw
		// ArithmeticException, and a negative value fails here.
		ringBufferArray = (Item[]) new Object[capacity];
		// clear uses this value to rebuild the array at the same size.
		this.capacity = capacity;
	}
	
	/**
	 * Insert an object to the buffer.
	 * If the buffer is full, the last element will be overwritten
	 * and all other elements will be pushed back to the buffer
	 * 
	 * @param newItem
	 */
	public synchronized void insertItem(Item newItem) {
		// insert item
		ringBufferArray[currentElementIndex] = newItem;
		// increase next element index
		currentElementIndex = (currentElementIndex + 1) % capacity;
		// increase the number of elements until the buffer is full
		if (numberOfElements < capacity){
			numberOfElements++;
		}
	}
	
	/**
	 * Returning the element with the given index. 0 means the most recent inserted item
	 * and capacity - 1 the oldest item
	 * 
	 * @param index
	 * @return element at the given position
	 */
	public synchronized Item get(int index){
		// get the real position of the element
		// (the "- 1" is necessary as "0" means "the most recent item" and this is at position "currentElementIndex - 1"
		int realIndex = (currentElementIndex - index - 1 + capacity) % capacity;
		// Adding capacity keeps the dividend non-negative for indexes 0 to capacity - 1, because
		// Java's % keeps the sign. Example: with capacity 4 and currentElementIndex 1, index 0
		// gives slot 0 and index 1 gives slot 3. Slots never written return null.
		return ringBufferArray[realIndex];
	}
	
	/**
	 * Check whether the buffer is empty (at its start or completely cleared)
	 * @return <code>true</code> if there are no elements in the buffer
	 */
	public boolean isEmpty() {
		return (numberOfElements == 0);
	}
	
	/**
	 * Get the maximum capacity of the buffer
	 * @return maximum number of elements
	 */
	public int getCapacity() {
		return capacity;
	}
	
	/**
	 * Clears the buffer by deleting all elements and resetting the write index to position 0
	 */
	@SuppressWarnings("unchecked")
	public synchronized void clear() {
		// clear buffer
		ringBufferArray = (Item[]) new Object[capacity];
		// reset write index
		currentElementIndex = 0;
		// reset element count
		numberOfElements = 0;
	}
	
	/**
	 * Get the current number of elements in the buffer
	 * @return number of elements in the buffer
	 */
	public int getNumberOfElements() {
		return numberOfElements;
	}
	
}
