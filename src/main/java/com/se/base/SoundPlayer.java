package com.se.base;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 声音播放 
 */
public final class SoundPlayer {
	
	// 存放所有播放器对象
	private static Player[] players;
	// 播放设置: [0]/[2] 是否允许播放(1:允许), [1]/[3] 播放音量
	private static byte[] playbackSettings;
	/***
	 * 代表所有音效文件的播放状态
	 * 每个音效文件的状态 数据保存在 states[i*3+m], 如下: 
	 * states[i*3+0]:是否需要播放(1:需要 0:不需要) 
	 * states[i*3+1]:循环次数 
	 * states[i*3+2]:特殊位
	 * 
	 * i 代表 音效数组索引号, m 代表每个音效文件的状态索引号
	 **/
	private static byte[] states = null;

	/**
	 * 设置某个SE的状态
	 * @param se_index：代表音效数组索引号
	 * @param status_index:代表特定音效的状态索引，有0为初始状态，1.为循环次数，2.为特殊字段标记
	 * @param values： 需要修改的数据
	 */
	private static void setSlot(int se_index, int status_index, int values) {
		// 特殊位为0时不允许设为需要播放
		if (status_index == 0
				&& values == 1
				&& getSlot(se_index, 2) == 0) {
			// A play request is refused while the special flag is 0, so that flag must be set
			// before asking to play.
			return;
		}

		states[se_index * 3 + status_index] = (byte) values;
	}

	/**
	 * 获取某个SE的状态,返回值就是states数组里面每个SE的状态
	 * @param se_index: SE 的索引
	 * @param status_index: [0: 代表播放状态,1:循环次数 2:特殊字段标记)
	 * @return
	 */
	private static int getSlot(int se_index, int status_index) {
		return states[se_index * 3 + status_index];
	}

	/**
	 * SE播放，设置循环次数和音量后播放
	 * @param se_index SE数组索引
	 * @throws MediaException
	 */
	
	private static void startPlayer(int se_index, int loop_times, int volume) throws MediaException {
		// setLoopCount may only be called on a player that is not started; a count of 0 is
		// rejected and -1 loops without end.
		if (players[se_index].getState() != Player.STARTED) {
			
			players[se_index].realize();
			
			players[se_index].setLoopCount(loop_times);
			players[se_index].start();
			// Volume goes last, since setVolume does nothing unless the player has started.
			setVolume(se_index, volume);
		}
	}

	/**
	 * 调整某个音效文件的播放音量
	 * @param se_index 音效数组索引号
	 * @param volume 音量大小
	 */

	private static void setVolume(int se_index, int volume) {
		VolumeControl vc = null;
		
			if (players[se_index] != null
					&& players[se_index].getState() == Player.STARTED
					) {
				if((vc = (VolumeControl) players[se_index]
						.getControl("VolumeControl")) == null) return;
				
				vc.setLevel(volume);
			}
	}

	// 播放所有等待播放的音效
	public static void resumeAll() throws MediaException {
		int settingsOffset = 0;
		if (players != null){
			
			for (int i = 0; i < players.length; i++) 
			{
				// Player 0 uses settings [0] and [1]; every other player uses [2] and [3].
				switch(i){
					case 0:
						settingsOffset = 0;
						break;
					default:
						settingsOffset = 2;
						break;
				}
				//先判断是否有播放需求
				if (getSlot(i, 0) == 1) 
				{
					if(playbackSettings[0+settingsOffset]==1)
					{
						startPlayer(i, getSlot(i, 1), playbackSettings[1+settingsOffset]);
						// The request is cleared only after a successful start; while playing is
						// disabled it stays pending, and a MediaException stops the remaining
						// players.
						setSlot(i, 0, 0);
					}
				}
			}
		}
	}
	
}
