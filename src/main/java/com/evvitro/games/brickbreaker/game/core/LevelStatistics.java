/*
 * Per-level play statistics: play counts, gold and time totals and bests, plus shared and mine
 * counters that only records with levelIndex -1 keep. A record is set up by initWithGameMode or
 * initFromData. After each run, levelFinished updates it from the shared profile's current
 * LevelInst. updateWithKVStoreStatistics reconciles it with another copy by keeping the larger or
 * better value of each field and reporting which side was ahead. saveToData and loadFromData share
 * one field layout in which the shared and mine blocks appear only under the same levelIndex and
 * gameMode conditions, so a new field must be added to both at the same position.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class LevelStatistics {

	/**
	 * Holds the first GameMode item until an init method or loadFromData replaces it.
	 */
	public Enums.GameMode gameMode = Enums.GameMode.getItem(0);
	
	//level group and level
	public int levelGroupIndex;
	public int levelIndex;
	
	/**
	 * On load, if no difficulty is read, this becomes -1 for levelIndex -1 records and 0 for all
	 * others.
	 */
	public int difficulty;
	
	
	public int timesPlayed;
	
	//gold stats
	public int totalGold;
	public int bestGold;
	
	//time stats
	public int totalTime;
	/**
	 * Zero means no best time yet; Core.gameModeBestTimeUseMax for this record's mode decides
	 * whether a larger or a smaller time counts as better.
	 */
	public int bestTime;
	
	//Stats updated for shared levels only
    //shared stats
    public int relicsCollected;
    public int bricksDestroyed;
    public int longestStreak;

    //mine levels
    public int bestMineDepth;
    public int mineWagonsDestroyed;
    public int mineGrinderStopTimes;

	/**
	 * Sets identity fields only; every counter keeps its current value, which is zero on a new
	 * instance.
	 */
	public LevelStatistics initWithGameMode( Enums.GameMode _GameMode, int _Difficulty, int _LevelIndex, int _LevelGroupIndex) {
        this.gameMode = _GameMode;
        
        this.difficulty = _Difficulty;
        this.levelIndex = _LevelIndex;
        this.levelGroupIndex = _LevelGroupIndex;

        return this;
    }
    
	public LevelStatistics initFromData( NSData data, IntRef dataOffset, boolean isForStore ) {
        loadFromData( data, dataOffset, isForStore );

        return this;
    }

    /**
     * Raises timesPlayed to 1 if it is still 0, leaves any higher count unchanged and touches no
     * other stat.
     */
    public void __levelFinished() {
        timesPlayed = M.MAX(timesPlayed, 1);
    }

    /**
     * The run's gold is multiplied before it is added to totalGold and compared with bestGold, and
     * the elapsed time is truncated by the int cast.
     */
    public void levelFinished( boolean countAsPlay, int goldMultiplier ) {
        LevelInst mySummary = Profile.sharedProfile().levelInst;

        int levelGold = mySummary.goldEarned * goldMultiplier;
        int levelTime = (int)mySummary.elapsedTime();

        if( countAsPlay ) {
            timesPlayed += 1;
        }

        totalGold += levelGold;
        totalTime += levelTime;

        bestGold = M.MAX(bestGold, levelGold);
        
        // Global records never update bestTime here. A bestTime of 0 means none yet, so the run's
        // time is taken as is; otherwise the mode's flag picks max or min, so bestTime 90 and
        // levelTime 75 keep 75 in a min mode and 90 in a max mode.
        if( this.gameMode != Enums.GameMode.gmGlobal ) {
	        if( this.bestTime > 0 ) {
	            if( Core.gameModeBestTimeUseMax[ this.gameMode.value ] ) {
	                levelTime = M.MAX(bestTime, levelTime);
	            } else {
	                levelTime = M.MIN(bestTime, levelTime);
	            }
	        }
	        bestTime = levelTime;
        }

        // Only levelIndex -1 records carry these counters, which matches the blocks that
        // saveToData writes.
        if( this.levelIndex == -1 ) {
            //Update shared stats
            relicsCollected += mySummary.relicsPickedUp.count();
            bricksDestroyed += mySummary.bricksDestroyed;
            longestStreak = M.MAX(longestStreak, mySummary.longestStreak());

            // The cast is guarded by the run's own gameMode being gmMine, and only mine or global
            // records hold the mine counters.
            if( mySummary.gameMode == Enums.GameMode.gmMine && (this.gameMode == Enums.GameMode.gmMine || this.gameMode == Enums.GameMode.gmGlobal) ) {
            	MineLevelInst mineLevelInst = (MineLevelInst)mySummary;
                bestMineDepth = M.MAX(bestMineDepth, mineLevelInst.depth());
                mineWagonsDestroyed += mineLevelInst.wagonsDestroyed;
                mineGrinderStopTimes += mineLevelInst.grinderStopTimes;
            }
        }
    }

    /**
     * Removes a play only when exactly one has been counted; with two or more plays the count
     * stays as it is.
     */
    public void finishedLevelRestarted() {
        if( timesPlayed == 1 ) {
            timesPlayed -= 1;
        }
    }

    //Tells us whether an update (local or remote) is actually an update or
    //something else like (bit0 == update, bit1 == downsize)
    //0x00 - last update equal to current data
    //0x01 - last update greater than current data
    //0x02 - last update less than current data
    //0x03 - last update greater than and less than current data
    public int updateWithKVStoreStatistics( LevelStatistics levelStats ) {
        // Each counter adopts the incoming value only if it is larger, so totals merge by maximum,
        // not by sum. A larger local value stays and sets 0x02. For example, local totalGold 500
        // against incoming 300 keeps 500 and sets 0x02; if incoming also has a larger bestGold,
        // 0x01 is added, giving 0x03.
        LevelStatistics myStats = this;
        int retval = 0;

        if(levelStats.timesPlayed > myStats.timesPlayed) {
            myStats.timesPlayed = levelStats.timesPlayed;
            retval |= 0x01;
        } else if(levelStats.timesPlayed < myStats.timesPlayed) {
            retval |= 0x02;
        }

        if(levelStats.totalGold > myStats.totalGold) {
            myStats.totalGold = levelStats.totalGold;
            retval |= 0x01;
        } else if(levelStats.totalGold < myStats.totalGold) {
            retval |= 0x02;
        }

        if(levelStats.totalTime > myStats.totalTime) {
            myStats.totalTime = levelStats.totalTime;
            retval |= 0x01;
        } else if(levelStats.totalTime < myStats.totalTime) {
            retval |= 0x02;
        }

        if(levelStats.bestGold > myStats.bestGold) {
            myStats.bestGold = levelStats.bestGold;
            retval |= 0x01;
        } else if(levelStats.bestGold < myStats.bestGold) {
            retval |= 0x02;
        }

        // A bestTime of 0 counts as unset, so any positive incoming time replaces a local 0;
        // otherwise the mode's flag decides which is better. In a min mode, incoming 70 against
        // local 80 is adopted and sets 0x01, while incoming 90 leaves 80 and sets 0x02.
        if(levelStats.bestTime > 0 && (myStats.bestTime == 0 ||
                Core.gameModeBestTimeUseMax[ myStats.gameMode.getValue() ] && levelStats.bestTime > myStats.bestTime ||
                !Core.gameModeBestTimeUseMax[myStats.gameMode.getValue() ] && levelStats.bestTime < myStats.bestTime)) {
            myStats.bestTime = levelStats.bestTime;
            retval |= 0x01;
        } else if(myStats.bestTime > 0 && (levelStats.bestTime == 0 ||
                Core.gameModeBestTimeUseMax[myStats.gameMode.getValue() ] && myStats.bestTime > levelStats.bestTime ||
                !Core.gameModeBestTimeUseMax[myStats.gameMode.getValue()] && myStats.bestTime < levelStats.bestTime)) {
            retval |= 0x02;
        }

        // Shared and mine counters are compared under the same conditions under which they are
        // loaded and saved; a field that is zero in both copies adds no bit.
        if( myStats.levelIndex == -1 ) {
            if(levelStats.relicsCollected > myStats.relicsCollected) {
                myStats.relicsCollected = levelStats.relicsCollected;
                retval |= 0x01;
            } else if(levelStats.relicsCollected < myStats.relicsCollected) {
                retval |= 0x02;
            }

            if(levelStats.bricksDestroyed > myStats.bricksDestroyed) {
                myStats.bricksDestroyed = levelStats.bricksDestroyed;
                retval |= 0x01;
            } else if(levelStats.bricksDestroyed < myStats.bricksDestroyed) {
                retval |= 0x02;
            }

            if(levelStats.longestStreak > myStats.longestStreak) {
                myStats.longestStreak = levelStats.longestStreak;
                retval |= 0x01;
            } else if(levelStats.longestStreak < myStats.longestStreak) {
                retval |= 0x02;
            }

            if( this.gameMode == Enums.GameMode.gmMine || this.gameMode == Enums.GameMode.gmGlobal ) {
                if(levelStats.bestMineDepth > myStats.bestMineDepth) {
                    myStats.bestMineDepth = levelStats.bestMineDepth;
                    retval |= 0x01;
                } else if(levelStats.bestMineDepth < myStats.bestMineDepth) {
                    retval |= 0x02;
                }

                if(levelStats.mineWagonsDestroyed > myStats.mineWagonsDestroyed) {
                    myStats.mineWagonsDestroyed = levelStats.mineWagonsDestroyed;
                    retval |= 0x01;
                } else if(levelStats.mineWagonsDestroyed < myStats.mineWagonsDestroyed) {
                    retval |= 0x02;
                }

                if(levelStats.mineGrinderStopTimes > myStats.mineGrinderStopTimes) {
                    myStats.mineGrinderStopTimes = levelStats.mineGrinderStopTimes;
                    retval |= 0x01;
                } else if(levelStats.mineGrinderStopTimes < myStats.mineGrinderStopTimes) {
                    retval |= 0x02;
                }
            }
        }
        
        return retval;
    }

    /**
     * Reads fields in the order saveToData writes them. isForStore, plus the levelIndex and
     * gameMode just read, decide which optional fields are present, so isForStore must match the
     * value used when saving.
     */
    public void loadFromData( NSData data, IntRef dataOffset, boolean isForStore ) {

        IntRef indent = new IntRef();
        // The leading size prefix is read first; the returned nextIndent goes to every later read
        // and is tested at the end before difficulty is read.
        IntRef nextIndent = data.getBytes( indent, dataOffset, F.sizeof(indent) );

        this.gameMode = Enums.GameMode.getFromData(data, dataOffset, nextIndent);
        this.levelIndex = data.getBytes( this.levelIndex, dataOffset, F.sizeof(this.levelIndex), nextIndent );
        
		//store data skips the level group index
        if( !isForStore ) {
        	this.levelGroupIndex = data.getBytes( this.levelGroupIndex, dataOffset, F.sizeof(this.levelGroupIndex), nextIndent );
        }

        this.timesPlayed = data.getBytes( this.timesPlayed, dataOffset, F.sizeof(this.timesPlayed), nextIndent );
        this.totalGold = data.getBytes( this.totalGold, dataOffset, F.sizeof(this.totalGold), nextIndent );
        this.totalTime = data.getBytes( this.totalTime, dataOffset, F.sizeof(this.totalTime), nextIndent );

        this.bestGold = data.getBytes( this.bestGold, dataOffset, F.sizeof(this.bestGold), nextIndent );
        this.bestTime = data.getBytes( this.bestTime, dataOffset, F.sizeof(this.bestTime), nextIndent );

        if( this.levelIndex == -1 ) {
            this.relicsCollected = data.getBytes( this.relicsCollected, dataOffset, F.sizeof(this.relicsCollected), nextIndent );
            this.bricksDestroyed = data.getBytes( this.bricksDestroyed, dataOffset, F.sizeof(this.bricksDestroyed), nextIndent );
            this.longestStreak = data.getBytes( this.longestStreak, dataOffset, F.sizeof(this.longestStreak), nextIndent );

            if( this.gameMode == Enums.GameMode.gmMine || this.gameMode == Enums.GameMode.gmGlobal ) {
                this.bestMineDepth = data.getBytes( this.bestMineDepth, dataOffset, F.sizeof(this.bestMineDepth), nextIndent );
                this.mineWagonsDestroyed = data.getBytes( this.mineWagonsDestroyed, dataOffset, F.sizeof(this.mineWagonsDestroyed), nextIndent );
                this.mineGrinderStopTimes = data.getBytes( this.mineGrinderStopTimes, dataOffset, F.sizeof(this.mineGrinderStopTimes), nextIndent );
            }
        }
		
		// Difficulty is the last field written; when nextIndent.value is not positive it is not
		// read, and the default is -1 for levelIndex -1 records and 0 for all others.
		if( nextIndent.value > 0 ) {
	        this.difficulty = data.getBytes( this.difficulty, dataOffset, F.sizeof(this.difficulty), nextIndent );
		} else {
			this.difficulty = this.levelIndex == -1 ? -1 : 0;
		}

		D.identLeft();
    }

    /**
     * Fields are written inside the appendBytesWithSizePrefix callback in the order loadFromData
     * reads them, with difficulty last, where loadFromData treats it as optional.
     */
    public void saveToData( final NSMutableData data, final boolean isForStore ) {

		data.appendBytesWithSizePrefix(new Callback() {    			
			@Override
			public void run() {
				// The mode is stored as its value, and loadFromData turns it back through
				// GameMode.getFromData.
				data.appendBytes( gameMode.getValue(), F.sizeof( gameMode ) );
				data.appendBytes( levelIndex, F.sizeof( levelIndex ) );
				if( !isForStore ) {
					data.appendBytes( levelGroupIndex, F.sizeof( levelGroupIndex ) );
				}
		        data.appendBytes( timesPlayed, F.sizeof( timesPlayed ) );
		        data.appendBytes( totalGold, F.sizeof( totalGold ) );
		        data.appendBytes( totalTime, F.sizeof( totalTime ) );

		        data.appendBytes( bestGold, F.sizeof( bestGold ) );
		        data.appendBytes( bestTime, F.sizeof( bestTime ) );
		        
		        if( levelIndex == -1 ) {
		            data.appendBytes( relicsCollected, F.sizeof( relicsCollected ) );
		            data.appendBytes( bricksDestroyed, F.sizeof( bricksDestroyed ) );
		            data.appendBytes( longestStreak, F.sizeof( longestStreak ) );

		            if( gameMode == Enums.GameMode.gmMine || gameMode == Enums.GameMode.gmGlobal ) {
		                data.appendBytes( bestMineDepth, F.sizeof( bestMineDepth ) );
		                data.appendBytes( mineWagonsDestroyed, F.sizeof( mineWagonsDestroyed ) );
		                data.appendBytes( mineGrinderStopTimes, F.sizeof( mineGrinderStopTimes ) );
		            }
		        }
		        
				data.appendBytes(difficulty, F.sizeof( difficulty ) );
			}
		});
        
    }
    
}
