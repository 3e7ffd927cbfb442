package com.valtevo.trax.message;

import com.valtevo.trax.protocol.MessageStream;
import java.io.IOException;

/**
	the results of a knn computation: min, max and last distance per name.

*/

public final class KnnResult extends AbstractResponse{
	private String[] names;
	private int[] min;
	private int[] max;
	private int[] last;
	/**
	 * @return the knn search result type
	 */
	public final byte getType() {
		// Type code 6 marks a knn result.
		return 6;
	}
	/**
		The message is serialized with the given stream
	*/
	public final void write(MessageStream ms) throws IOException {
		ms.write(this);
	}

	/**
	 * writes the reply through the alternate hook of the stream
	 */
	public final void acceptReply(MessageStream ms) throws IOException {
		// Replies use writeAlternate, while write uses the plain write hook.
		ms.writeAlternate(this);
	}
	
	
	/**
	 * @return Returns the names.
	 */
	public final String[] getNames() {
		return names;
	}

	/**
	 * @param names The names to set.
	 */
	public final void setNames(String[] names) {
		this.names = names;
	}

	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("new KNN Set calculated: ");
		// names, min, max and last are parallel arrays. Each one must be at least as long as
		// names, and names must be non-null, or toString throws.
		for(int inc = 0; inc < names.length; inc++) {
			if(inc > 0) {
				sb.append(", ");
			}
			sb.append("distances to ").append(names[inc]).append(": min=").append(min[inc])
			.append(", max=").append(max[inc]).append(", last=").append(last[inc]);
		}
		// super.toString is Object's, so the class name and hash code come before the distances.
		return super.toString()+sb;
	}

	/**
	 * @return Returns the max.
	 */
	public final int[] getMax() {
		return max;
	}

	/**
	 * @param max The max to set.
	 */
	public final void setMax(int[] max) {
		this.max = max;
	}

	/**
	 * @return Returns the min.
	 */
	public final int[] getMin() {
		return min;
	}

	/**
	 * @param min The min to set.
	 */
	public final void setMin(int[] min) {
		this.min = min;
	}

	/**
	 * @return Returns the last.
	 */
	public final int[] getLast() {
		return last;
	}

	/**
	 * @param last The last to set.
	 */
	public final void setLast(int[] last) {
		this.last = last;
	}
	
}
