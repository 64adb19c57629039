import com.nokia.mid.sound.Sound;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    public static final byte[] levelData;
    public static final byte[] resourceData;
    public static byte[] flagStates;
    public static PlayerListener playerListener;
    public static Sound[] sounds;
    public static int gold;
    public static int bombCount;
    public static int coinCount2;
    public static int cursorY;
    public static int cursorRow;
    public static int combo;
    public static int ammo;
    public static int comboCount2;
    public static int[] dialogLines2;
    public static boolean frameReady;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int[] itemIcons;
    public static boolean[] keyFlags;
    public static boolean isPaused;
    public static Graphics graphics;
    public static boolean needsRepaint;
    public static boolean isLoaded;
    public static boolean showHelp;
    public static boolean isGameOver;
    public static boolean isLevelDone;
    public static int expTotal;
    public static boolean menuOpen;
    public static boolean dialogOpen;
    public static boolean isSaving;
    public static boolean hasSaveData;
    public static int[] scoreTable;
    public static int expNext;
    public static int blockCount;
    public static int checkpointCount;
    public static int bonusPoints2;
    public static int earnedMoney;
    public static int eventId;
    public static int[] keyCodes;
    public static int[] frameTimes;
    public static String[] textLines;
    public static boolean tutorialShown;
    public static String message;
    public static byte[] saveData;
    public static int goldBalance;
    public static int animFrame;
    public static int animSpeed;
    public static int animTimer;
    public static int dragStartX;
    public static int dragStartY;
    public static int mapCols;
    public static int playerScreenX;
    public static boolean dragActive;
    public static int iconId;
    public static short[] layout;
    public static int lastSelected;
    public static int[] slotKinds;
    public static int[] itemStates;
    public static int[] chainSteps;
    public static int cellTick;
    public static int emptySlot;
    public static int[] colWidths;
    public static int[] iconOffset;
    public static int[] iconBase;
    public static int[] chainLevels;
    public static int[] chainTargets;
    public static int[] attackTarget;
    public static int[] attackBegin;
    public static int[] attackEnd;
    public static int[] effectLevels;
    public static int[] dstB;
    public static int[] dstC;
    public static int[] dstD;
    public static int[] dstE;
    public static int[] blastLevels;
    public static int[] blastTargets;
    public static int[] blastKinds;
    public static int[] blastBegin;
    public static int[] blastEnd;
    public static int[] bonusLevels;
    public static boolean boostActive;
    public static int animStep;
    public static int blastDamage;
    public static int pendingCount;
    public static int fadeStart;
    public static int fadeEnd;
    public static boolean hasBonus;
    public static int checkpointTime;
    public static int checkpointY;
    public static int checkpointX;
    public static int requestedLevel;
    public static int[] itemIds;
    public static int[] itemCounts;
    public static int[] itemPairs;
    public static short[] itemTable;
    public static int scrollX;
    public static int scrollY;
    public static int menuIndex;
    public static int menuTop;
    public static int keyState;
    public static int keyPressed;
    public static int keyReleased;
    public static int frameCount;
    public static int lastFrameTime;
    public static int sleepTime;
    public static boolean isBuildMode;
    public static int partySize;
    public static int coinCount;
    public static int rankPoints;
    public static int queuedUnload;
    public static int cursorPosition;
    public static int bufferHead;
    public static int bufferCount;
    public static boolean isBufferReady;
    public static int[] eventRewards;
    public static short[] itemTypes;
    public static int levelIndex;
    public static int nowTime;
    public static int idleTime;

    private static void updateFade(){
        // Once the fade ends, the bonus pays out 4 pending units exactly once, because hasBonus is
        // cleared.
        if(!hasBonus || nowTime<=fadeEnd)return;
        pendingCount+=4;
        hasBonus=false;
        playSound(6,1);
    }
    
    private static void startGuard(){
        if(boostActive)return;
        boostActive=true;
        animStep=nowTime+lookupCell(6,0,0);
        for(int i=0;i<4;i++){
            int k = itemCounts[i];
            // Counts 0, 4 and 5 are skipped, as in moveTile.
            if(k==0 || k==4 || k==5)continue;
            extendItem(i,(itemTable[(itemIds[i]<<3)+6]&1)!=0?1:0);
        }
        playSound(4,1);
    }
    
    private static void updateGuard(){
        if(boostActive && nowTime>animStep)
                boostActive=false;
    }
    
    private static void releaseSelected(){
                // A checkpoint is released only after it has been held for more than one second.
                if(checkpointY!=emptySlot && nowTime>checkpointTime+1000){
            int i = computeRefund(checkpointY);
            coinCount+=i;
            goldBalance-=i;
            if(goldBalance<0) goldBalance=0;
            resetPair(checkpointY);
            checkpointY=emptySlot;
        }
    }
    
    private static int computeRefund(int index){
                int i=0;
        for(int j=0;j<2;j++){
            if(colWidths[index*2 + j]!=-1) i+=15;
            if(iconOffset[index*2 + j]!=-1) i+=15;
            if(iconBase[index*2 + j]!=-1)
                i+=12+5*iconBase[index*2 + j];
        }
        return i;
    }
    
    private static void updateMusic(){
        int i=(nowTime>animFrame?1:0);
        if(i!=0 && isSlotTimedOut()){
            animFrame=nowTime+200;
            animTimer++;
            if(animTimer>=40) animTimer=0;
            // Idle animation cycles through 40 frame offsets from layout[30..69], one every 200
            // ms.
            animSpeed=182+layout[30+animTimer];
        }
        if(!isSlotTimedOut() && !dragActive) animSpeed=182;
        if(dragActive){
            int j = mapCols;
            // Movement budget for this frame: elapsed idle time times the bonus ratio, spent
            // across as many waypoints as it covers.
            int k2 = idleTime*currentBonusRatio();
            int m = playerScreenX-mapCols;
            // dirFlag picks the walking direction around the 15-waypoint ring: forward when the
            // target is 0..8 steps ahead, otherwise backward so the shorter way round is taken.
            int dirFlag=((m<=8) && (m>=0 || m<=-8)?0:1),
                x=0, y=0;
            while(k2>0){
                // Waypoints are stored as x,y pairs, so waypoint j sits at layout[2j] and
                // layout[2j+1]; scaling by 10082 puts path coordinates in the same fixed-point
                // space as dragStartX/dragStartY.
                int i1=layout[j<<1]*10082;
                int i2=layout[(j<<1)+1]*10082;
                int k3;
                x=i1-dragStartX;
                y=i2-dragStartY;
                if(x==0) k3=y;
                else if(y==0) k3=x;
                else k3=approxDistance(dragStartX,dragStartY,i1,i2);                    
                if(k3 < 0) k3=-k3;
                // When the remaining budget does not reach the next waypoint, move part of the way
                // along the segment in proportion k2/k3 and stop; otherwise snap to the waypoint
                // and carry the rest of the budget on.
                if(k3!=0 && k2<=k3){
                    // scale down large values to keep the product inside int range
                    if(k3>=0x40000){
                         dragStartX += (
                             (k2 * ((x>>14))) / ((k3>>14)));
                         dragStartY += (
                             (k2 * ((y>>14))) / ((k3>>14)));
                    } else if(k3>=0x4000){
                        dragStartX += (
                             (k2 * ((x>>10))) / ((k3>>10)));
                        dragStartY += (
                             (k2 * ((y>>10))) / ((k3>>10)));
                    } else {
                        dragStartX += (
                             (k2 * (x)) / ((k3)));
                        dragStartY += (
                             (k2 * (y)) / ((k3)));
                    }
                    k2 = 0;
                 }else{
                     dragStartX = i1;
                     dragStartY = i2;
                     k2-=k3;
                     // Reaching the target waypoint ends the drag and fixes the resting frame; any
                     // other waypoint steps the index with wrap-around over 0..14.
                     if(j!=playerScreenX){
                         if(dirFlag!=0){
                             j--;
                             if(j<0)  j=14;
                         }else{
                              j++;
                              if(j==15) j=0;
                         }
                     }else{
                          iconId = animSpeed;
                          dragActive = false;
                          k2 = 0;
                     }
                 }
            }
            mapCols = j;

            // Pick the walk-cycle frame range from the last segment direction; vertical movement
            // wins over horizontal, and 182 is the standing frame.
            if(dragActive){
                int l1 = 182, i2 = 182;
                if(y>0){
                  l1 = 204;
                  i2 = 207;
                } else
                if(y<0){
                   l1 = 200;
                   i2 = 203;
                } else
                if(x > 0){
                   l1 = 196;
                   i2 = 199;
                } else
                if(x < 0){ 
                   l1 = 192;
                   i2 = 195;
                }
                // Jump to the first frame of the range when the current frame lies outside it,
                // else advance one frame each time the 100 ms timer fires.
                if(animSpeed<l1 || animSpeed>i2){
                    animSpeed = l1;
                    animFrame = nowTime+100;
                } else
                if(i!=0){
                   animSpeed++;
                   if(animSpeed > i2) animSpeed = l1;
                   animFrame = nowTime+100;
                }
            }
        }
    }
    
    // approximate distance between two points without a square root
    private static int approxDistance(int i, int j, int k, int l){
        int h = k>i?k-i:i-k;
        int a1 = j>l?j-l:l-j;
        int i2 = h<a1?h:a1,
            i1 = h<a1?a1:h,
            l1 = (441*i2)+(1007*i1);
        // Correction applied when the larger side is under 16 times the smaller, where the plain
        // weights overestimate most.
        if(i1<(i2<<4)) l1-=40*i1;
        // Result is in the same units as the inputs.
        return l1>>10;
    }
    
    private static void clearSlotBuffer(){
         eventRewards=null;
    }
    
    private static void initSlotBuffer(){
        // The 60-int buffer holds at most 20 entries of three ints each (kind, level, index);
        // collectSlots relies on that capacity.
        if(eventRewards==null)
            eventRewards=new int[60];
        bufferHead=0;
        bufferCount=0;
        isBufferReady=true;
    }
    
    private static void collectSlots(){
        bufferCount=0;
        for(int i=0;i<18;i++){
            // Kinds 3 and 9 are skipped here because the loop below adds them as upgrades or
            // additions of existing slots.
            if(i==9 || i==3) continue;
            for(int j=0;j<4;j++){
                if(!isPlaceable(i,j) || lookupCell(i,j,1)<=0)
                    continue;
                // Each entry is a kind/row pair plus -1, meaning a new unit rather than an upgrade
                // of an existing one.
                eventRewards[3*bufferCount]=i;
                eventRewards[3*bufferCount+1]=j;
                eventRewards[3*bufferCount+2]=-1;
                bufferCount++;
            }
        }
        int j=0;
        for(int k=0;k<18;k++){
            if(slotKinds[k]!=3) continue;
            int l=itemStates[k];
            // A bonus level of 2 is treated as maxed: the entry instead offers the next blast
            // level, up to level 2.
            if(bonusLevels[l]==2){
                if(blastLevels[l]<2){
                    eventRewards[3*bufferCount] = 3;
                    eventRewards[3*bufferCount+1] = blastLevels[l]+1;
                    // j counts kind-3 slots in board order and is stored so an entry can find
                    // which existing slot it upgrades.
                    eventRewards[3*bufferCount+2] = j;
                    bufferCount++;
                }
            } else {
                eventRewards[3*bufferCount]        = 9;
                eventRewards[3*bufferCount+1]      = bonusLevels[l]+1;
                eventRewards[3*bufferCount+2]      = j;
                bufferCount++;
            }
            j++;
        }
        // While fewer than two kind-3 slots exist, also offer a new one at level 0.
        if(j<2){
            eventRewards[3*bufferCount]        = 3;
            eventRewards[3*bufferCount+1]      = 0;
            eventRewards[3*bufferCount+2]      = j;
            bufferCount++;
        }
    }
    
    /**
     * Returns progress on a 0..256 scale, e.g. a quarter of the way through gives 64. It divides
     * by zero if fadeEnd equals fadeStart.
     */
    private static int fadeProgress() {
        return((nowTime-fadeStart)<<8)/
                            (fadeEnd-fadeStart);
    }

    private static void moveTile(){
        short tile = itemTypes[192 + (queuedUnload<<1)];
        int slot=allocItem(tile);
        itemCounts[slot]=1;
        allocSlot(0,slot);
        rankPoints--;
        queuedUnload++;
        partySize=nowTime;
        int level = levelIndex;
        // After each full group of units in the level's wave size, rewind the queue by that group
        // size and add a 20 s pause before the next one.
        if(rankPoints % itemTypes[(4*(level-1))+3] == 0){
            queuedUnload -= itemTypes[(4*(level-1)) + 3];
            partySize+=20000;
        }
        // Delay until the next spawn, in milliseconds, from the second short of the queued entry.
        partySize+=itemTypes[192 + (queuedUnload<<1) + 1]*1000;
        // Units with count 0, 4 or 5 and the new unit itself are left alone; others are extended
        // by 1 or -1 depending on a flag bit in their table row.
        for(int i=0;i<4;i++){
            if(i==slot || itemCounts[i]==0 || itemCounts[i]==4
                       || itemCounts[i]==5){
            } else
            if(tile>=28 && tile<=31)
                extendItem(i,
                          (itemTable[(itemIds[i]<<3)+6]&2)!=0?1:-1);
            else
            if(tile>=32 && tile<=35)
                extendItem(i,
                          (itemTable[(itemIds[i]<<3)+6]&4)!=0?1:-1);
        }
        playSound(7,1);
    }
    
    private static int computeCost(int p1){
        int tot=50;
        // Only index 1 of the pair is checked, so the cost is 50 or 75.
        for(int i=1;i<2;i++)
            if(colWidths[(p1<<1)+i]!=emptySlot) tot+=25;
        return tot;
    }

    private static void runUnitAction(int ind){
        int m2, k2, mp, k4;
        cellTick=nowTime;
        // In build mode with no phase pending, a tap only advances the wave.
        if(isBuildMode && currentPhase()==-1 && !needsAttention()){
            advanceWave();
            return;
        }
        if(isBuildMode){
            if(needsAttention()) return;
            if(!isSlotSelected(ind)) return;
            if(dragActive || getStackSize()>0) return;
            if(isPlaying()) advanceWave();
        }
        if(ind==lastSelected) return;
        m2 = resolveStackValue();
        k2 = getStackSize();
        boolean b3 = m2==emptySlot;
        b3 = (b3) && !isFlagActive();
        mp = ind;
        k4 = 0;
        // a plain break leads to the common check after the switch, "break checks" skips it
        checks: {
        switch(slotKinds[mp]){
         case 5:
             break;
         case 4:
                if(b3 && countActiveFlags()>0)
                    addStackEntry(ind,-7);
                break checks;
         case 3:
                k4 = itemStates[mp];
                if(b3 && blastTargets[k4]!=emptySlot
                      && !isBlastActive(k4))
                    addStackEntry(ind,-3);
                else {
                    if(m2!=emptySlot){
                        if(blastTargets[k4]!=emptySlot){
                            if(canMerge(blastTargets[k4],m2)){
                                if(iconBase[(m2<<1)+countPairItems(m2)-1]==-1){
                                    showPopup(3,ind);
                                    return;
                                } else
                                addStackEntry(ind,-5);
                            }
                        } else {
                            if(iconBase[(m2<<1)+countPairItems(m2)-1]==-1){
                                    showPopup(3,ind);
                                    return;
                            } else
                            addStackEntry(ind,-4);
                        }
                    }
                }
                break checks;
         case 2:
                k4 = itemStates[mp];
                if(b3 && dstB[k4]!=emptySlot
                      && !isEffectActive(k4))
                    addStackEntry(ind,-3);
                else {
                    if(m2!=emptySlot){
                        if(dstB[k4]!=emptySlot){
                            if(canMerge(dstB[k4],m2)){
                                if(iconOffset[(m2<<1)+countPairItems(m2) - 1]==-1){
                                    showPopup(2,ind);
                                    return;
                                } else
                                addStackEntry(ind,-5);
                            }
                        } else {
                            if(iconOffset[(m2<<1)+countPairItems(m2) - 1]==-1){
                                showPopup(2,ind);
                                return;
                            } else
                            addStackEntry(ind,-4);
                        }
                    }
                }
                break checks;
         case 0:
                k4 = itemStates[mp];
                int k6;
                // Unit state codes: 3 accepts an item only from a matching pair, 1 and 2 take a
                // flag action, 5 a fixed action, and 4 and 6 do nothing.
                if((k6 = itemCounts[k4])==3){
                    if(m2!=emptySlot){
                        if(pairsEqual(m2,itemPairs[k4]))
                            addStackEntry(ind, -4);
                        else
                            playSound(28,1);
                    } else if(isFlagActive())
                        addStackEntry(ind, -6);
                } else if (k6 == 1){
                    if(isFlagActive()) addStackEntry(ind,-6);
                    else addStackEntry(ind,-9);
                } else if(k6 == 5) addStackEntry(ind,-8);
                else if(k6 == 2){
                    if(isFlagActive()) addStackEntry(ind, -6);
                } else if (k6 == 4 || k6 == 6)
                    break checks;
                break;
        case 1:
                k4 = itemStates[mp];
                if(b3 && chainTargets[k4]!=emptySlot){
                  addStackEntry(ind,-3);
                } else if(attackTarget[k4]==emptySlot && chainTargets[k4]==emptySlot){
                   showPopup(1,ind);
                   return;
                }
                break checks;
        case 6:
                if(!boostActive) addStackEntry(ind,-10);
                break checks;
        case 7:
                if(m2==emptySlot && computeFlagState())
                    addStackEntry(ind,-3);
                else if(m2!=emptySlot){
                    if(computeFlagState()){
                            if(canMerge(checkpointX,m2))
                                addStackEntry(ind,-5);
                    } else
                        addStackEntry(ind,-4);
                }
                break checks;
        default:
                break checks;
        } 
        if(m2!=emptySlot)
            addStackEntry(ind,-4);
        else
        if(isFlagActive())
            addStackEntry(ind,-6);
        }
              
        // When none of the checks added an entry, the tap itself is stacked.
        if(k2==getStackSize()) pushEntry(ind);
        // The first entry of a new stack is entered at once, except kind 6 entries.
        if(k2==0 && getStackSize()>0 && slotKinds[getStackEntry(0)]!=6)
            enterSlot(getStackEntry(0));
        
    }
    
    private static int findOrAssignUnit(int i, int j){
        int k2, k4, k5;
        int k;
        switch(i){
            case 1:
            case 2:
                k=3;
                break;
            case 3:
                k=2;
                break;
            case 4:
            case 6:
                k=1;
                break;
            case 7:
                k=1;
                break;
            case 8:
                k=1;
                break;
            case 9:
                k=2;
                break;
            default:
                return lastSelected;
        }
        // k1 counts existing slots of this kind; j == 0 asks for a new slot, allowed only while k1
        // is under the per-kind cap k.
        int k1=0;
        for(int l=0;l<18;l++)
            if(slotKinds[l]==i) k1++;
        if(j==0){
            k2=lastSelected;
            if(k1<k){
               k5=0;
               switch(i){
               case 1: k5=setSource(k1,j);
               break;
               case 2: k5=setDest(k1,j);
               break;
               case 3: k5=setKey(k1,j);
               break;
               case 4: k5=setPendingId(j);
               break;
               case 6: k5=resetPendingFlag();
               break;
               case 7: k5=markInputValue();
               break;
               case 9: k5=setLink(k1,j);
               break;
               case 8:
               default:
                      return lastSelected;
               }
               k2=allocSlot(i,k5);
            }
            return k2;
        }
        switch(i){
            case 8:
               requestedLevel=j;
               return lastSelected;
               default:
               // A nonzero j upgrades the first slot of this kind whose level is exactly j-1,
               // keeping the old level in chainSteps for effects; if none matches, lastSelected is
               // returned.
               for(int l=0;l<18;l++){
               if(slotKinds[l]!=i) continue;
                  k4=itemStates[l];
                  switch(i){
                      case 9:
                        if(bonusLevels[k4]==j-1){
                           bonusLevels[k4]=j;
                            return l;
                        }
                        break;
                      case 3:
                        if(blastLevels[k4]==j-1){
                           chainSteps[l]=blastLevels[k4];
                           blastLevels[k4]=j;
                           return l;
                        }
                        break;
                      case 2:
                        if(effectLevels[k4]==j-1){
                           chainSteps[l]=effectLevels[k4];
                           effectLevels[k4]=j;
                           return l;
                        }
                        break;
                      case 1:
                        if(chainLevels[k4]==j-1){
                           chainSteps[l]=chainLevels[k4];
                           chainLevels[k4]=j;
                           return l;
                        }
                        break;
                      case 4:
                        if(blastDamage==j-1){
                           chainSteps[l]=blastDamage;
                           blastDamage=j;
                           return l;
                       }
                       break;
                       default:
                        break;
                   }
                }
                break;
            } 
            return lastSelected;
        }
        
        private static boolean canMerge(int i, int j){
        if(i==emptySlot || j==emptySlot)
                return false;
        // Merging needs both sides to hold exactly one item, with an icon offset set and no icon
        // base yet on the source.
        return !((countPairItems(i)!=1 ||
                         countPairItems(j)!=1) ||
                         iconOffset[(i<<1)]==-1 ||
                                iconBase[(i<<1)]!=-1);
        }
        
        
        private static boolean tryMerge(int from, int to){
        if(canMerge(from, to)){
                        movePair(from,to);
                        return true;
        }
        return false;
        }
        
        
        private static void linkUnit(int from, int to){
        movePosition(from,to);
    }
   
    
    private static void startAttack(int i, int j){
        if(attackTarget[i]!=emptySlot) return;
        int k=allocPair(j);
        attackTarget[i]=k;
        attackBegin[i]=nowTime;
        attackEnd[i]=nowTime+lookupCell(1,chainLevels[i],0);

    }
    
    
    private static boolean isAttacking(int i) {
        if(attackTarget[i]!=emptySlot)
            return true;
        else
            return false;
    }
    
    private static int attackProgress(int i) {
        // Same 0..256 progress scale as fadeProgress.
        return ((nowTime-attackBegin[i])<<8)/
                            (attackEnd[i]-attackBegin[i]);
    }
    
    private static void finishAttack(int i)
    {
       if(!isAttacking(i)) return;
       // When the timer expires, a leftover chain target is refunded before being replaced, unless
       // hasKindWithParam keeps the attack waiting.
       if(nowTime>attackEnd[i]){
           if(chainTargets[i]!=emptySlot)
               if(hasKindWithParam(i)) return;
               else
               cancelAttack(i);
           chainTargets[i]=attackTarget[i];
           attackTarget[i]=emptySlot;
           playSound(3,1);
       }
    }  
    
    
    private static void cancelAttack(int i) {
        int j;
        if((j=chainTargets[i])!=emptySlot){
            // Refund: 15 per filled width or offset and 12 + 5*level per base entry, across both
            // halves of the pair; goldBalance is kept at zero or above.
            int k=computeRefund(j);
            coinCount+=k;
            goldBalance-=k;
            if(goldBalance<0) goldBalance=0;
            resetPair(j);
            chainTargets[i]=emptySlot;
            playSound(16,1);
        }
    }
    
    private static void startEffect(int i, int j, int k){

        if(dstB[i]==emptySlot) dstB[i]=j;
        dstC[i]=k;
        dstD[i]=nowTime;
        dstE[i]=nowTime+lookupCell(2,effectLevels[i],0);
        playSound(11,1);
    }
    
    
    private static boolean isEffectActive(int i){
        if(dstC[i]!=-1)
            return true;
        else
            return false;
    }
    
    private static int effectProgress(int i){
        return ((nowTime-dstD[i])<<8)/
                            (dstE[i]-dstD[i]);
    }
    
    
    private static void updateEffect(int i) {
        if(!isEffectActive(i)) return;
        if(dstB[i]==emptySlot) return;
        // The effect is written into the pair in its last 500 ms; trails are drawn only after the
        // first 250 ms.
        if(nowTime>dstE[i]-500)
            iconOffset[(dstB[i]<<1) + countPairItems(dstB[i])-1]=dstC[i];
        if(nowTime>dstD[i]+250 && nowTime>cursorPosition){
            int ax=87;
            if(i==0) ax+=44;
            else
                if(i==2) ax+=88;
            ax+=22;
            // The trail start is spread at random over a 45-pixel band around the column for this
            // index.
            int a4 = ax-22+randomNonNegative()%45;
            int a5 = 198,
                a6 = 222,
                a7 = 500;
            int color = 0;
            switch(dstC[i]){
                case 0:color=0xceaff0;break;
                case 1:color=0x742600;break;
                case 2:color=0xff2f2e;break;
                case 3:color=0xfef9f3;break;
            }
            spawnTrail(ax,a5,a4,a6,a7,color);
        }
        // dstC = -1 marks the effect as idle; isEffectActive tests for that value.
        if(nowTime>dstE[i]) dstC[i]=-1;
    }

    private static void startBlast(int i, int j, int k){
        if(blastTargets[i]==emptySlot) blastTargets[i]=j;
        blastKinds[i]=k;
        blastBegin[i]=nowTime;
        blastEnd[i]=nowTime+lookupCell(3,blastLevels[i],0);
        playSound(9,1);
    }

    private static boolean isBlastActive(int i){
        if(blastKinds[i]!=-1)
            return true;
        else
            return false;
    }
    
    private static int blastProgress(int i){
        return ((nowTime-blastBegin[i])<<8)/
                            (blastEnd[i]-blastBegin[i]);
    }
    
    private static void updateBlast(int i) {
        if(!isBlastActive(i)) return;
        if(blastTargets[i]==emptySlot) return;
        // In the last 700 ms the blast writes its kind into the pair instead of drawing trails.
        if(nowTime>blastEnd[i]-700)
            iconBase[(blastTargets[i]<<1) + countPairItems(blastTargets[i])-1]=blastKinds[i];
        else
        if(nowTime>cursorPosition){
            int ax = 212,
                ay=174;
            if(i==0) ax-=9;
            if(i==0) ay-=31;
            int ax1 = ax+12+randomNonNegative()%19;
            int ay1 = ay+randomNonNegative()%15;
            int ax2=ax + 19;
            int ay2=ay + 7;
            int b4 = 700,
                p1=0xffffff,
                p2=0xffffff;
            switch(blastKinds[i]){
                case 0: p2=0xffcc00;p1=0xfd4000;break;
                case 1: p2=0xfe6d51;p1=0xfedd5a;break;
                case 2: p2=0xe22713;p1=0xe22713;break;
                case 3: p2=0xfffbe6;p1=0x202020;break;
            }
            spawnTrail(ax1,ay1,ax2,ay2,b4,
                       ((randomNonNegative()&1)==0?p2:p1));

        }
        // blastKinds = -1 marks the blast as idle.
        if(nowTime>blastEnd[i]) blastKinds[i]=-1;
    }
    
    private static void startFade(){
        fadeStart=nowTime;
        fadeEnd=nowTime+lookupCell(4,blastDamage,0);
        hasBonus=true;
    }
}
