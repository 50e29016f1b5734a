/*
 * Reads one mission record from a data file and keeps its fields for the task code: load seeks
 * through an offset table to the record, then parse fills the fields. How params is laid out
 * depends on type, and clear drops the reference fields.
 */
package com.se.old.task;

import com.se.base.StreamReader;

import java.io.IOException;

final class Mission
{
	public int missionId;
	public String name;
	public byte type;
	public short[] params;
	public short goal;
	public String targetName;
	public String description;
	public byte stage;
	public String category;
	
	public final void clear()
	{
		if(name != null )
		{
			name = null;
		}
		if(description != null )
		{
			description = null;
		}
		if(params != null )
		{
			params = null;
		}
		if(category != null )
		{
			category = null;
		}
		if(targetName != null )
		{
			targetName = null;
		}
	}
	
	/**
	 * Fields are read in file order; the short and byte after type, and the byte after stage, only
	 * advance the stream. A target name of "n" becomes null.
	 */
	private void parse(StreamReader reader) throws IOException
	{
		name = reader.readPrefixedString();
		type = reader.readByte();
		reader.readShort();
		reader.readByte();
		goal = reader.readShort();
		targetName = reader.readPrefixedString();
		if (targetName.equals("n"))
		{
			targetName = null;
		}
		description = reader.readPrefixedString();
		category = "none";
		stage = reader.readByte();
		reader.readByte();
		if( type == 0 || type == 1 )
		{
			int i;
			byte len = reader.readByte();
			params = new short[ len * 2 ];
			for( i = 0 ; i < len ; i++ )
			{
				params[ i * 2 ] = reader.readShort();
				params[ i * 2 + 1 ] = reader.readByte();
			}
		}
		else if ( type == 3 )
		{
			//地图格子坐标类型
			params = new short[ 5 ];
			params[0] = reader.readByte();//地图编号
			params[1] = reader.readByte();//格子类型
			params[2] = reader.readShort();//格子X
			params[3] = reader.readShort();//格子Y
			params[4] = reader.readByte();//允许误差
		}
	}
	
	public final void load(String sFilePath, int missionId) throws Exception
	{
		this.missionId = missionId;
		StreamReader streamReader = new StreamReader();
		streamReader.open(sFilePath);
		try
		{
			streamReader.readShort();
			// After a 2-byte header comes one 4-byte offset per id, so the stream now sits at 2 +
			// 4*missionId + 4. For id 3 and offset 100 the skip is 100 - 18 = 82 bytes.
			streamReader.skipBytes(4 * missionId);
			int startPos = streamReader.readInt();
			streamReader.skipBytes(startPos - (4 * missionId + 2 + 4));
			parse( streamReader );
		}
		finally
		{
			streamReader.close();
		}
	}
}
