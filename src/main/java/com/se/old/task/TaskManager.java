/*
 * Tracks mission status and progress in static tables: flags holds a status byte per mission id,
 * missions holds loaded Mission objects by slot, and activeSlots with slotProgress list accepted
 * missions in order. Status goes 0 to 1 in addMission, 1 to 2 in activate, to 3 in updateProgress
 * or markReady, 3 to 4 in finish, and back to 1 in abandon. init must run before anything else,
 * and saveTasks and loadTasks share one byte layout.
 */
package com.se.old.task;

import com.se.base.RecordStorage;
import com.se.old.goods.ItemBag;

import java.io.IOException;

public final class TaskManager
{
	/**
	 * Indexed by the mission id itself, so every id used must be below taskCount.
	 */
	static byte[] flags;
	static short taskCount;
	public static Mission[] missions;//任务
	static int missionSlots;
	//接取到的
	static byte activeCount;
	static byte slotCount;
	/**
	 * Slot in missions of each accepted mission, in acceptance order; entries freed by init or
	 * removeSlot hold -1.
	 */
	static short[] activeSlots;
	/**
	 * Counts still needed per (id, count) pair of a type 0 or 1 mission, indexed like activeSlots.
	 */
	static short[][] slotProgress;
	
	//区间判断
	private static boolean inRange(int value, int min, int max)
	{
		// True when min <= value < max. inBounds applies this to x and y, so a target at column 10 with
		// tolerance 2 accepts 8 to 11 but not 12.
		if (value < min || value >= max)
		{
			return false;
		}
		return true;
	}
	//坐标区间判断
	private static boolean inBounds(int x, int y, int minX, int maxX, int minY, int maxY)
	{
		if (!(inRange(x, minX, maxX) && inRange(y, minY, maxY)))
		{
			return false;
		}
		return true;
	}
	
	//byte转short
	static private short bytesToShort(byte lb, byte hb)
	{
		short v = 0;
		
		v |= lb & (short)0x00FF;
		v |= (hb << 8) & (short)0xFF00;

		return v;
	}
	
	//读取任务进度
	static public void loadTasks(int recordIndex)
	{
		try
		{
			String taskRec = "Tasks" + recordIndex;
			
			int count = TaskManager.taskCount;
			byte[] data = RecordStorage.readRecord(taskRec);
			
			int pos = 0;
			
			//读取任务标记数据
			for (int i = 0; i < count; ++i)
			{
				TaskManager.flags[i] = data[pos++];
			}
			
			//读取任务信息
			for (int i = 0; i < TaskManager.missions.length; ++i) 
			{
				//读取标记
				byte isval = data[pos++];
				// A present slot is reloaded from "/mission.dat"; slots marked 0 keep their
				// current object.
				if (isval == 1)
				{
					//初始化对象
					TaskManager.missions[i] = new Mission();
					
					//读取参数
					short mid = TaskManager.bytesToShort(data[pos++], data[pos++]);
					
					//加载
					TaskManager.missions[i].load("/mission.dat", mid);
				}
			}
			
			//读取相关任务
			TaskManager.activeCount = data[pos++];
			for (int i = 0; i < TaskManager.activeCount; ++i)
			{
				//读取任务槽位
				TaskManager.activeSlots[i] = TaskManager.bytesToShort(data[pos++], data[pos++]);
				
				//读取参数
				byte len = data[pos++];
				if (len > 0)
				{
					TaskManager.slotProgress[i] = new short[len];
					for (int j = 0; j < len; ++j)
					{
						TaskManager.slotProgress[i][j] = TaskManager.bytesToShort(data[pos++], data[pos++]);
					}
				}
				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//保存任务进度
	static public void saveTasks(int recordIndex) throws Exception
	{
		//任务标志
		int length = TaskManager.flags.length;
		
		//任务本体
		for (int i = 0; i < TaskManager.missions.length; ++i) {
			if (TaskManager.missions[i] == null)
			{
				length++;
			}
			else
			{
				length += 3;
			}
		}
		
		//相关任务
		length++;
		for (int i = 0; i < TaskManager.activeCount; ++i)
		{
			length += 2;//任务槽位
			length++;//长度
			if (TaskManager.slotProgress[i] == null)
			{
				continue;
			}
			for (int j = 0; j < TaskManager.slotProgress[i].length; ++j)
			{
				length++;
				length++;
			}
		}
		
		byte[] data = new byte[length];
		
		//填充数据
		int pos = 0;
		for (int i = 0; i < TaskManager.flags.length; ++i) {
			data[pos++] = TaskManager.flags[i];
		}
		
		for (int i = 0; i < TaskManager.missions.length; ++i)
		{
			if (TaskManager.missions[i] == null)
			{
				data[pos++] = 0;
			}
			else
			{
				data[pos++] = 1;
				data[pos++] = (byte)(TaskManager.missions[i].missionId & 0xFF);
				data[pos++] = (byte)((TaskManager.missions[i].missionId >> 8) & 0xFF);
			}
		}
		
		data[pos++] = TaskManager.activeCount;
		for (int i = 0; i < TaskManager.activeCount; ++i)
		{
			//保存任务索引
			data[pos++] = (byte)(TaskManager.activeSlots[i] & 0xFF);
			data[pos++] = (byte)((TaskManager.activeSlots[i] >> 8) & 0xFF);
			if (TaskManager.slotProgress[i] == null)
			{
				data[pos++] = 0;
				continue;
			}
			
			//保存相关任务
			data[pos++] = (byte)TaskManager.slotProgress[i].length;
			for (int j = 0; j < TaskManager.slotProgress[i].length; ++j)
			{
				data[pos++] = (byte)(TaskManager.slotProgress[i][j] & 0xFF);
				data[pos++] = (byte)((TaskManager.slotProgress[i][j] >> 8) & 0xFF);
			}
		}
		
		//写入记录
		RecordStorage.writeRecord("Tasks" + recordIndex, data, length);
	}
	
	static public int getActiveCount()
	{
		return TaskManager.activeCount;
	}
	
	/**
	 * index is a position in the active list, resolved through activeSlots to a slot.
	 */
	static public int getStage(int index)
	{
		return TaskManager.missions[TaskManager.activeSlots[index]].stage;
	}
	
	static public int getType(int index)
	{
		return TaskManager.missions[TaskManager.activeSlots[index]].type;
	}
	
	/**
	 * Unloads missions still at status 1, which were offered but not accepted, or were abandoned;
	 * missions at other statuses stay.
	 */
	static public void releaseUnused()
	{
		for (int i = 0; i < TaskManager.missions.length; ++i)
		{
			if (TaskManager.missions[i] == null)
			{
				continue;
			}
			if (TaskManager.flags[TaskManager.missions[i].missionId] == 1)
			{
				TaskManager.missions[i].clear();
				TaskManager.missions[i] = null;
			}
		}
	}
	
	/**
	 * Arrays are made only for positive counts, so a zero count keeps the old array.
	 * activeMissionCount is cast to byte, so 200 becomes -56 and no active tables are made.
	 */
	static public void init(int totalTaskCount, int totalMissionCount, int activeMissionCount) throws IOException
	{
		//任务标记
		TaskManager.taskCount = (short)totalTaskCount;
		if (TaskManager.taskCount > 0)
		{
			TaskManager.flags = new byte[TaskManager.taskCount];
		}
		
		//任务空间
		TaskManager.missionSlots = totalMissionCount;
		if (TaskManager.missionSlots > 0)
		{
			TaskManager.missions = new Mission[TaskManager.missionSlots];
		}
		
		//任务索引空间
		TaskManager.slotCount = (byte)activeMissionCount;
		if (TaskManager.slotCount > 0)
		{
			TaskManager.activeSlots = new short[TaskManager.slotCount];
			TaskManager.slotProgress = new short[TaskManager.slotCount][];
			
			for (int i = 0; i < TaskManager.slotCount; ++i)
			{
				TaskManager.activeSlots[i] = -1;
			}
		}
	}
	
	//查找空槽位
	static private int findSlot(int mid)
	{
		int result = TaskManager.missionSlots;
		
		for (int i = 0; i < TaskManager.missionSlots; ++i)
		{
			if (TaskManager.missions[i] != null && TaskManager.missions[i].missionId == mid)
			{
				return -i;
			}
			
			if (TaskManager.missions[i] == null && i < result)
			{
				result = i;
			}
		}

		if (result == TaskManager.missionSlots)
		{
			System.out.println("error: -------------任务容器满了---------");
		}

		return result;
	}
	
	//添加任务
	static public int addMission(String mfile, int mid)
	{
		//查找空槽
		int idx = findSlot(mid);
		
		//已存在则返回其槽位
		if (idx < 0)
		{
			return -idx;
		}
		if (idx == TaskManager.missionSlots)
		{
			return -1;
		}
		
		//初始化任务对象
		TaskManager.missions[idx] = new Mission();
		
		//加载任务数据
		try
		{
			TaskManager.missions[idx].load(mfile, mid);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		//设置任务状态为可申请
		if (TaskManager.flags[mid] == 0)
		{
			TaskManager.flags[mid] = 1;
		}
		
		return idx;
	}
	//激活(申请)任务
	static public void activate(int mid)
	{
		//只有可申请的才接取
		if (TaskManager.flags[mid] != 1)
		{
			return;
		}
		if (TaskManager.activeCount < TaskManager.activeSlots.length)
		{
			for (int i = 0; i < TaskManager.missionSlots; ++i)
			{
				if (TaskManager.missions[i] != null && TaskManager.missions[i].missionId == mid)
				{
					TaskManager.activeSlots[TaskManager.activeCount] = (short)i;
					break;
				}
			}
			
			//杀怪或收集任务初始化参数
			if (TaskManager.missions[TaskManager.activeSlots[TaskManager.activeCount]].type == 0 
				|| TaskManager.missions[TaskManager.activeSlots[TaskManager.activeCount]].type == 1)
			{
				// Counts sit at odd params indices: params {7, 5, 9, 2} give progress {5, 2}.
				TaskManager.slotProgress[TaskManager.activeCount] = new short[ TaskManager.missions[TaskManager.activeSlots[TaskManager.activeCount]].params.length/2 ];
				for( int i = 1 ; i < TaskManager.missions[TaskManager.activeSlots[TaskManager.activeCount]].params.length ; i += 2 )
				{
					TaskManager.slotProgress[TaskManager.activeCount][i/2] = TaskManager.missions[TaskManager.activeSlots[TaskManager.activeCount]].params[i];
				}
			}
			
			//激活任务
			TaskManager.flags[mid] = 2;
			TaskManager.activeCount++;
		}
	}
	
	/**
	 * For each active type-1 mission, status becomes 3 with progress zeroed when every bag total
	 * reaches its count. Otherwise status is set to 2, even from 3, and each entry holds the
	 * shortfall.
	 */
	static public void updateProgress(ItemBag ib)
	{
		//遍历激活的任务
		for (int i = 0; i < TaskManager.activeCount; ++i)
		{
			//查槽，查类型
			int ms = TaskManager.activeSlots[i];
			if (ms < 0 || TaskManager.missions[ms].type != 1)
			{
				continue;
			}
			
			//获取对应物品数量
			boolean bComplete = true;
			for( int j = 0 ; j < TaskManager.missions[ms].params.length ; j += 2 )
			{
				int count = ib.totalOf( TaskManager.missions[ms].params[j] );
				//检查数量
				if( count < TaskManager.missions[ms].params[j + 1] )
				{
					bComplete = false;
					break;
				}
			}
			
			if( bComplete )
			{
				TaskManager.flags[ TaskManager.missions[ms].missionId ] = 3;
				//归零
				for( int k = 0 ; k < TaskManager.slotProgress[i].length ; k++ )
				{
					TaskManager.slotProgress[i][k] = 0;
				}
			}
			else
			{
				TaskManager.flags[ TaskManager.missions[ms].missionId ] = 2;
				//刷新需求
				for( int j = 0 ; j < TaskManager.missions[ms].params.length ; j += 2 )
				{
					int count = ib.totalOf( TaskManager.missions[ms].params[j] );
					if( count < TaskManager.missions[ms].params[j + 1] )
					{
						// Needing 5 and holding 3 stores 2.
						TaskManager.slotProgress[i][ j / 2] = ( short ) ( TaskManager.missions[ms].params[j + 1] - count );
					}
					else
					{
						TaskManager.slotProgress[i][ j / 2] = 0;
					}
				}
			}
		}
	}
	
	//完成任务
	static private int tryComplete(int reason, int p1, int p2, int p3, int p4)
	{
		int i;
		try
		{
			for (i = 0; i < TaskManager.activeCount; ++i)
			{
				int ms = TaskManager.activeSlots[i];
				if (ms < 0 || TaskManager.flags[TaskManager.missions[ms].missionId] != 2)
				{
					continue;
				}
				
				//杀怪或收集
				if (reason == 0 && TaskManager.missions[ms].type == 0|| reason == 1 && TaskManager.missions[ms].type == 1 )
				{
					//扣除对应进度
					int j;
					for( j = 0 ; j < TaskManager.missions[ms].params.length ; j += 2 )
					{
						if (p1 == TaskManager.missions[ms].params[j] && TaskManager.slotProgress[i][j / 2] > 0)
						{
							// Only positive entries are decremented, so surplus events never go
							// below 0. The mission is ready only when every entry of its array is
							// 0.
							TaskManager.slotProgress[i][j / 2]--;
							//遍历进度，可完成则切换指向
							if( TaskManager.slotProgress[i][j / 2] <= 0 )
							{
								//检查所有进度
								int k;
								for( k = 0 ; k < TaskManager.slotProgress[i].length ; k++ )
								{
									if( TaskManager.slotProgress[i][k] > 0 )
									{
										break;
									}
								}
								//可完成
								if( k >= TaskManager.slotProgress[i].length )
								{
									//标记可完成
									markReady(i);
									return i;
								}
							}
						}
					}
				}
				//回复目标
				else if (reason == 2 && TaskManager.missions[ms].type == 2)
				{
					if (p1 == TaskManager.missions[ms].goal)
					{
						markReady(i);
						return i;
					}
				}
				//地图格子坐标
				else if (reason == 3 && TaskManager.missions[ms].type == 3)
				{
					//p1=地图,p2=类型,p3=x,p4=y
					//如果地图必须相同，并且坐标和类型在允许误差内
					if ( p1 == TaskManager.missions[ms].params[0]
							//type必须相同
							&& p2 == TaskManager.missions[ms].params[1]
							//且处于目标范围内
							&& inBounds( p3
									, p4
									, TaskManager.missions[ms].params[2] - TaskManager.missions[ms].params[4]//mapGridX - errorGridX
									, TaskManager.missions[ms].params[2] + TaskManager.missions[ms].params[4]//mapGridX + errorGridX
									, TaskManager.missions[ms].params[3] - TaskManager.missions[ms].params[4]//mapGridY - errorGridY
									, TaskManager.missions[ms].params[3] + TaskManager.missions[ms].params[4] ) //mapGridY + errorGridY
					)
					
					{
						markReady(i);
						return i;
					}
				}
			}
			return -1;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return -1;
		}
	}
	
	static public int completeByItem(int itemId)
	{
		return TaskManager.tryComplete(1, itemId, 0, 0, 0);
	}
	
	/**
	 * Returns the active index of mission mid, or -1 when it is not loaded or not accepted.
	 */
	static public int indexOfMission(int mid)
	{
		for (int i = 0; i < TaskManager.missionSlots; ++i)
		{
			if (TaskManager.missions[i] == null || TaskManager.missions[i].missionId != mid)
			{
				continue;
			}
			for (int j = 0; j < TaskManager.activeCount; ++j)
			{
				if (TaskManager.activeSlots[j] == i)
				{
					return j;
				}
			}
			return -1;
		}
		return -1;
	}
	
	static public void markReady(int index)
	{
		TaskManager.flags[TaskManager.missions[TaskManager.activeSlots[index]].missionId] = 3;
	}
	
	static public int getMissionId(int index)
	{
		return TaskManager.missions[TaskManager.activeSlots[index]].missionId;
	}
	
	/**
	 * Drops the active entry but keeps the mission loaded at status 1, so activate can accept it
	 * again.
	 */
	static public void abandon(int index)
	{
		TaskManager.flags[TaskManager.missions[TaskManager.activeSlots[index]].missionId] = 1;
		removeSlot(index);
	}
	
	/**
	 * Only status 3 moves on: status becomes 4, the mission is unloaded and its active entry
	 * dropped. Any other status does nothing.
	 */
	static public void finish(int index)
	{
		if (TaskManager.flags[TaskManager.missions[TaskManager.activeSlots[index]].missionId] == 3)
		{
			TaskManager.flags[TaskManager.missions[TaskManager.activeSlots[index]].missionId] = 4;
			TaskManager.missions[TaskManager.activeSlots[index]].clear();
			TaskManager.missions[TaskManager.activeSlots[index]] = null;
			removeSlot(index);
		}
	}
	
	/**
	 * Shifts later entries down to keep the list packed: slots {5, 2, 7} with index 0 removed
	 * become {2, 7, -1}, with activeCount 2.
	 */
	static private void removeSlot(int index)
	{
		TaskManager.activeSlots[index] = -1;
		if (TaskManager.slotProgress[index] != null)
		{
			TaskManager.slotProgress[index] = null;
		}
		TaskManager.activeCount--;
		for (int i = index; i < TaskManager.activeCount; ++i)
		{
			TaskManager.activeSlots[i] = TaskManager.activeSlots[i + 1];
			TaskManager.slotProgress[i] = TaskManager.slotProgress[i + 1];
			TaskManager.activeSlots[i + 1] = -1;
			if (TaskManager.slotProgress[i + 1] != null)
			{
				TaskManager.slotProgress[i + 1] = null;
			}
		}
	}
}
