/*
 * Keeps a circular doubly linked list of slot indices 0 to capacity-1 in the parallel next and
 * prev arrays, with head and tail marking positions in it. touch hands out one slot per call by
 * unlinking and relinking nodes, counting them in size until the ring is full.
 */
package com.se.base;

public final class IndexRing
{
	short tail;
	short head;
	short size;
	short[] next;
	short[] prev;
	
	short capacity;
	
	//这是个循环链表
	public final void clear()
	{
		tail = head = size = 0;
		// After clear the link arrays are gone, so getNext and touch need a newly built ring.
		next = prev = null;
	}
	
	/**
	 * s must be at least 2, as slots 0 and 1 are written directly; slot i then links to i+1, and
	 * the last slot links back to 0.
	 */
	public IndexRing(final short s)
	{
		capacity = s;
		next = new short[s];
		prev = new short[s];
		head = tail = size = 0;
		next[0] = 1;
		prev[0] = (short)(capacity - 1);
		next[capacity - 1] = 0;
		prev[capacity - 1] = (short)(capacity - 2);
		
		//start from 1, which assigned to 0
		for(int i = 1; i < capacity - 1; i++){
	     	next[i] = (short)(i+1);
	     	prev[i] = (short)(i-1);
	    }
	}
	
	public final short getHead()
	{
		return head;
	}
	
	public final short getTail()
	{
		return tail;
	}
	
	public final short getCapacity()
	{
		return capacity;
	}
	
	public final short getSize()
	{
		return size;
	}
	
	public final short getNext(final int index)
	{
		if(Check.check(index >= capacity || index < 0, "索引越界 " + index + "/" + capacity)){
			// -1 marks an index outside 0 to capacity-1.
			return -1;
		}
		return next[index];
	}
	
	//断开数据中的链接
	private void unlink(final int node)
	{
	       // Only the neighbours are rejoined; the node's own links stay stale until linkBefore
	       // overwrites them.
	       next[prev[node]] = next[node];
	       prev[next[node]] = prev[node];
	}
	
	//将节点插入到anchor之前
	private void linkBefore(final int node, final int anchor)
	{
        prev[node] = prev[anchor];
        next[node] = (short)anchor;
        next[prev[node]] = (short)node;
        prev[next[node]] = (short)node;
	}
	
	/**
	 * 将数据项替换到匹配项之后
	 * @param index
	 */
	public final short touch(final int index)
	{
		if(Check.check(size == capacity, "容量满了:" + size + "/" + capacity)){
			return 0;
		}
		if(Check.check(index >= capacity || index < 0, "索引越界 " + index + "/" + capacity)){
			return 0;
		}
		short ret;
		if(head == index) {
			ret = head;
			head = next[head];
		} else if(tail == index) {
			tail = prev[tail];
			ret = tail;
		} else {
			// With capacity 4 and head and tail both 0, touch(2) moves node 0 between 1 and 2, so
			// the ring reads 1,0,2,3, head becomes 1 and 0 is returned.
			short i = head;
			head = next[head];
			unlink(i);
			linkBefore(i, index);
			ret = i;
		}
		size++;
		return ret;
	}
}
