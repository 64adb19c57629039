import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

//===========================================================================
//  MAIN GAME CANVAS
//===========================================================================
public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] cells;
    public static int counter;
    public static int phase;
    public static final byte[] spriteData;
    public static final byte[] paletteData;
    public static Image[] images;
    public static PlayerListener playerListener;
    public static int textColor;
    public static int clipY;
    public static int cursorRow;
    public static int combo;
    public static boolean paused;
    public static String[] labels;
    public static Graphics graphics;
    public static boolean inMenu;
    public static boolean hintShown;
    public static int dialogId2;
    public static boolean fireHeld;
    public static int animTimer;
    public static int[] enemyIds;
    public static String[] dialogSpeakers;
    public static int cursorX2;
    public static int baseY;
    public static int cellW;
    public static int cellH;
    public static int bannerX2;
    public static int bannerY2;
    public static int armorIndex;
    public static int bannerHeight;
    public static int[] dialogIds;
    public static int fadeTarget;
    public static int elapsedTime;
    public static int flashColor;
    public static boolean isBlinking;
    public static int animSpeed;
    public static int animTick;
    public static int dragStartX;
    public static int dragStartY;
    public static int iconId;
    public static short[] layout;
    public static int lastSelected;
    public static int[] itemStates;
    public static int[] itemIcons;
    public static int cellX;
    public static int cellY;
    public static int selectedIndex;
    public static int emptySlot;
    public static int[] iconBase;
    public static int[] iconOffset;
    public static int[] dialogLines2;
    public static int[] blastLevels;
    public static int[] blastTargets;
    public static int[] blastBegin;
    public static int[] blastEnd;
    public static boolean boostActive;
    public static int waveIndex;
    public static int blastDamage;
    public static int pendingCount;
    public static int fadeEnd;
    public static boolean hasBonus;
    public static int checkpointX;
    public static int checkpointY;
    public static int checkpointCount;
    public static int equipSlot;
    public static int comboCount2;
    public static boolean cursorDrawn;
    public static boolean selectorDrawn;
    public static int expNext;
    public static int popupState;
    public static int popupSelection;
    public static int hudPosition;
    public static int popupStartTime;
    public static int popupItems;
    public static int pendingFrame;
    public static int popupRowHeight;
    public static int popupDeadline;
    public static boolean isBuildMode;
    public static int level;
    public static int clock;
    public static String resultText;

    // Draws up to two stacked layers of an item; with type >= 0 they appear one after another over time
    private static void drawMultiIcon(int item, int x, int y, boolean alsoOrientation1, int type, boolean isOrientation0) {
    	// Each drawn layer and each overlay moves the reveal time on by 1000, so with type >= 0
    	// later layers show only once clock passes type plus that step.
    	int nc = type + 1000;
    	
    	if (isOrientation0) {
    		drawFrameTransformed(119, x + 0, y + 3, Graphics.BOTTOM | Graphics.HCENTER, 0);
    	}
    	
    	// Two layers per item are stored side by side in iconBase, iconOffset and dialogLines2, at
    	// item * 2 and item * 2 + 1.
    	for (int b = 0; b < 2; b++) {
            int cell = iconBase[item * 2 + b];
            // A -1 entry ends the stack, so a second layer without a first is never drawn.
            if (cell == -1) break;
            
            int id;
            if (b == 0) {
                id = alsoOrientation1 ? 224 : 225;
            } else if (b == 1) {
                id = alsoOrientation1 ? 225 : 226;
            } else {
                id = 226 + b;
            }
            
            // Each cell value moves the frame on by 15; the orientation choice only shifts the
            // start by one.
            id += cell * 15;
            int er;
            
            // The offset variant is used only once this layer's reveal time has passed, or always
            // when type is negative.
            if(type < 0 || clock > nc) {
            	if((er = iconOffset[item * 2 + b]) != -1) {
            		id += (er + 1) * 3;
            	}
            }
            
            nc += 1000;
            
            // These computed ids are remapped to other frame numbers before drawing.
            switch(id) {
            
            	case 240 : id= 24; break;
            	case 246: id= 25; break;
               	case 224: id= 22; break;
               	case 227: id= 23; break;
            }
            
            drawFrameTransformed(id, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
            int ut;
            if ((ut=dialogLines2[item * 2 + b]) != -1) {
            	if(type < 0 || clock > nc) {
            		boolean mx = alsoOrientation1;
            		int icons = mx ? 305 : 301; 
            		int base;
             		
             		// 305 means overlay value 0 in orientation one, which uses frame 26 instead.
             		if((base = icons+ut) == 305) {
             			base = 26;
             		}
     
            		drawFrameTransformed(base, x, y-(getFrameHeight(id)*2/3), Graphics.BOTTOM | Graphics.HCENTER, 0);
            	}
            		
            	nc += 1000;
            }

        	// The next layer is stacked half a frame higher than this one.
        	y -= (getFrameHeight(id) >> 1);
        
               // In timed mode the stack stops at the first layer still waiting, so later layers
               // stay hidden.
               if(type >= 0 && clock < nc) {
                  	return;
            }
        }
    }
    
    private static void drawStatePanelA() {
        int best;
        
        // The panel is skipped for the slot in lastSelected and for hidden slots.
        if((best = findSlot(6, 0)) != lastSelected && isHidden(best) == false) {
        	
        	if(best == findPosition()) {
        		drawCursorFrame();
        	}
        	
        	drawFrameTransformed(93, 34, 80, Graphics.TOP | Graphics.LEFT, 0);
        	
        	if(boostActive) {
        		int mx;
        		// With boost active the frame cycles through four images, one every 200 ms over an
        		// 800 ms loop.
        		drawFrameTransformed(mx = 94+(clock%800)/200, 40, 92, Graphics.TOP | Graphics.LEFT, 0);
        	}
        	
        	
        	if(containsEntry(best)) {
        		drawFrameTransformed(120, 48, 90, 3, 0);
        	}
        	
        	
        	if(best == findPosition()) {
           		// Values of 12 and up mean no marker, so no frame past 8 + 11 is drawn.
           		if(equipSlot < 12) {
           			drawFrameTransformed(8+equipSlot, 37, 87, 3, 0);
          		}
           		
             	if(comboCount2 < 12) {
            			drawFrameTransformed(8+comboCount2, 55, 104, 3, 0);
           		}
        	}
        }
        
    }
    
    private static void drawStatePanelB() {
        int best;
        
        if((best = findSlot(4, 0)) != lastSelected && isHidden(best) == false) {
        
        	int cellFrame;
        	drawFrameTransformed(cellFrame = lookupCell(4, isVisibleUnit(best) ? itemIcons[best] : blastDamage, 4), 186, 84, Graphics.TOP | Graphics.LEFT, 0);
        	
        	
        	if(hasBonus) {
        		drawProgressBar(185, 79, fadeProgress());
        	}
       
        	
        	 if (best == findPosition()) {
             	if(equipSlot < 12) {
             		drawFrameTransformed(8+equipSlot, 189, 86, 3, 0);
            	}
            		
            	if(comboCount2 < 12) {
            		drawFrameTransformed(8+comboCount2, 207, 98, 3, 0);
            	}
            	
            	drawCursorFrame();
        	 }
        	 int pc;
        	 
        	 if((pc = pendingCount) > 0) {
       
        		 int st;
        		 // For 2.2 s after fadeEnd the pending markers animate in; after that they are
        		 // drawn statically.
        		 if((st = clock - fadeEnd) < 2200) {
        			 
        			 
        			 drawFrameTransformed(85+blastDamage, 186+getFrameWidth(cellFrame), 89, Graphics.TOP | Graphics.RIGHT, 0);
         
        			 // After the first second the pending markers slide into place one by one
        			 if(st > 1000) {
        				 st -= 1000;
        				 
        				 // One more marker appears every 300 ms, so at st 650 there are 3.
        				 int count = 1+(st/300);
        				 
        				 int rec = 0;
        			     int dx = 198; int dy = 104;
        			     
        			     for (int b = 0; b < count; b++) {
        	            	if(b == count - 1) {
        	            		st %= 300;
        	            		// Only the newest marker slides from (190, 100) towards its slot,
        	            		// in proportion to time within its 300 ms.
        	            		dx = 190+((dx-190)*st)/300;
        	            		dy = 100+((dy-100)*st)/300;
        	            	}
        	        		
        	        		drawFrameTransformed(118, dx, dy,  4 | 16 , 0);
        	           	
        	        		
        	        		// Markers are laid out in pairs: the second of a pair moves 15 left,
        	        		// then the next pair starts a row 8 lower.
        	        		if((b&1) == 0) {
        	        			dx -= 15;
        	        		}
        	        		
        	        		else {
        	        		dx = 190 + 12; dy += 8;
        	        		}
        				 }
        			 }
        		 }
        		
        		 else {
        			 int dx = 198; int dy = 104;
        			 
        			 for (int b = 0; b < pc; b++) {
        	          	
        	        			drawFrameTransformed(118, dx, dy,  4 | 16 , 0);
        	           	
        	        		
        	        		if((b&1) == 0) {
        	        			dx -= 15;
        	        		}
        	        		
        	        		else {
        	        		dx = 190 + 12; dy += 8;
        	        		}
        	        		
        	        	}
        	            
        		 }
        		 
        	 }
        	 
        	 
        	 if(containsEntry(best)) {
        		 drawFrameTransformed(120, 200, 91, 3, 0);
        	}
        	
        	 if(best == findPosition()) {
        		 drawCursorFlash();
         	}
        	 
        	
        }
        
    }
    
    private static void drawStatePanelC() {
    	
    	drawFrameTransformed(expNext, 119, 146, Graphics.TOP | Graphics.LEFT, 0);
    	
    	if(cellY == 2 && cellX == 2) {
    		drawCursorPart(false, false);
    		drawCursorFrame();
    	}
    	
    	int best;
    	
    	if((best = findSlot(7, 0)) != lastSelected && isHidden(best) == false) {
    	
    		drawFrameTransformed(124, 126, 140, Graphics.TOP | Graphics.LEFT, 0);
    		
    		
    		if(hasInput()) {
    			drawMultiIcon(checkpointCount, 141, 156, false, -1, false);
    		}
    		
    		if(containsEntry(best)) {
    			drawFrameTransformed(120, 142, 148, 3, 0);
    		}
    		 if (best == findPosition()) {
    			 	if(equipSlot < 12) {
                 		drawFrameTransformed(8+equipSlot, 129, 143, 3, 0);
                	}
                		
                	if(comboCount2 < 12) {
                		drawFrameTransformed(8+comboCount2, 151, 152, 3, 0);
                	}
    		 }
    	
    	}
    }
    
    private static void drawItemRows() {
    	
    	for (int c = 0; c < 2; c++) {
            int best;
            if ((best = findSlot(3, c)) != lastSelected && !isHidden(best)) {
               
            	
            	int ih = 212; int l = 174;
                if(c == 0){
                    
                	l -= 31; ih -= 9;
                }
            	
            	
            int cellFrame;
		    drawFrameTransformed(cellFrame = lookupCell(3, isVisibleUnit(best) ? itemIcons[best] : blastLevels[c], 4), ih, l, Graphics.TOP | Graphics.LEFT, 0);
            
            
            if (best == findPosition()) {
         	   if(blastTargets[c] == emptySlot) {
         		  	if(equipSlot < 12) {
                  		drawFrameTransformed(8+equipSlot, ih+6, l+5, 3, 0);
                  	
         		  	}
         	
         		  	if(comboCount2 < 12) {
                  		drawFrameTransformed(8+comboCount2, ih+33, l+27, 3, 0);
                  	
         		  	}
                }
            	  drawCursorFrame();
            }
            
            // The held item is drawn only when the target is not the empty marker.
            if(blastTargets[c] != emptySlot) {
            	drawMultiIcon(blastTargets[c], ih+17, l+20, false, -1, false);
            }
            
            if(isBlastActive(c)) {
            	drawProgressBar(ih+4, l+24, blastProgress(c));
            }
            
            // The blast effect stays 400 ms after blastEnd, so the closing frames can play.
            if(isBlastActive(c) || (blastTargets[c] != emptySlot && clock - blastEnd[c] < 400)) {
            	ih += getFrameWidth(cellFrame) / 2;
            	l -= (getFrameHeight(cellFrame) / 2 - 2);
            	
            	int bc;
               int frame;
               int hc;
               
            
                    	// For the first 400 ms frames 0 then 1 open the effect; for 400 ms after
                    	// the end they run back from 2 to 0; otherwise frames 2 and 3 alternate
                    	// every 200 ms.
                    	if((bc =  clock - blastBegin[c]) >= 0 && bc < 200+200) {
                    		frame = bc/200;
                    	}
                    	else if((bc =  clock - blastEnd[c]) >= 0 && bc < 200+200) {
                       		frame = (400-bc)/200;
                       	}
                    	else {
                    		hc = (bc = clock - blastBegin[c]) % 400;
                    		
                    		frame = 2 + (hc/200);
                    	}
             
            	
            	drawFrameTransformed(113+frame, ih, l, Graphics.TOP | Graphics.HCENTER, 0);
            
            }
            
            if (containsEntry(best)) {
         	   drawFrameTransformed(120, ih + 19 + 2, l + 15 - 4, 3, 0);
            }
            
            if (best == findPosition()) {
         	   drawCursorFlash();
            }
            }
            
        }
    	
    }
    
    private static void drawCursorEntry() {
        int w = 120;
        int i = 144;
        
        // Multiplying by 26 and shifting by 18 turns a 16.16 fixed-point position into pixels in
        // 26-pixel cells, with fraction dropped.
        int cellNo = (dragStartX * 26) >> 18;
        int u = (dragStartY * 26) >> 18;
        
        int base = w + cellNo;
        int y2 = i + u;
        
        int targety;
        // Rows above the cursor are redrawn over it when they reach its lower edge, so the
        // layering looks right.
        if (cellY < 4 && cellX >= 1 && (targety = 94 + (cellY * 26)) < y2 + 34) {
            
            if(!cursorDrawn) {
            	drawCursorPart(false, false);
            	drawCursorFrame();
            }
            
            if(targety+26 < y2 + 34 && !selectorDrawn) {
            	drawCursorPart(false, true);
            	drawCursorFlash();
            }
            
        }
        
        int v = animSpeed;
        int h;
        // h marks frames whose held item goes behind the body, drawn before it instead of after.
        h = (v>=192 && v<=195) || (v >= 200 && v<=203) ? 1 : 0;
        base +=(11-(getFrameWidth(v) >> 1));
        int ud = 0; 
        int kc = 0;
        
       
        if(v >= 200 && v <= 203) {
        	ud = 22; 
        	kc = 22;
        }
       else if (v >= 196 && v <= 199) {
    	   ud = 20;
    	   kc = 26;
       }
       
       else {
    	   ud = -3; 
    	   kc = 26;
       }
        
        
        if(isBlinking) {
       	    if(ud < 0) ud += 2; else ud -= 2;
       	        
        	if(h!=0) drawFrameTransformed(118, base+ud, y2+kc, Graphics.BOTTOM | Graphics.HCENTER, 0);
        	
            // The carrying pose is 16 frames after the plain one, except 182, which maps to 191.
            if(v == 182) v = 191; else v += 16;
            
            drawFrameTransformed(v, base, y2, Graphics.TOP | Graphics.LEFT, 0);
            
            if(h == 0) drawFrameTransformed(118, (base+(ud)), y2+kc, Graphics.BOTTOM | Graphics.HCENTER, 0);
             
            			
        }
        
        
        else if (flashColor != emptySlot) {	
        	
        	if(h!=0)drawMultiIcon(flashColor, base+ud, y2+kc, false, -1, true);
        	
            if(v == 182) v = 191; else v += 16;
            
            drawFrameTransformed(v, base, y2, Graphics.TOP | Graphics.LEFT, 0);
          
            if(h == 0) drawMultiIcon(flashColor, base+(ud), y2+kc, false, -1, true);
          
        }
        
       
        else {	
        	drawFrameTransformed(v, base, y2, Graphics.TOP | Graphics.LEFT, 0);
        }
    }
    
    private static void drawPopupScene() {
    	
    	int time;
        // The throw animation runs only during the one second after checkpointX.
        if (clock >= checkpointX && clock < (time = checkpointX + 1000)) {
         
        	int xp = clock - checkpointX;
        	
        	int x = 120+layout[10];
        	int y = 144+layout[11];
        	
        	int qc = 240;
        	
        	if(iconId >= 200 && iconId <= 203) {
            	x += 22; y+=22;
            	qc-=10;
            }
           else {
        	   x-=3;
        	   y+=26;
        	  
        	   qc+=6;
           
           }
        
        	// Thrown item follows a parabola towards the target during one second
            int u =  (127 - y) * xp / 1000;
            
            // Drop adds t = (xp*xp - 500*xp) / 2000, negative before xp 500; at xp 1000 it is 250,
            // giving an arc above the straight line.
            int t = (xp * xp - xp * 1000 / 2) / (2 * 1000);
            int k = t + u;
            
            u = (qc - x)*xp/1000;
        	        	        	
        	
        	// The thrown item is no longer drawn once it falls more than 20 pixels past row 127.
        	if(k <= (127 - y)+20) {
        		  // The clip keeps the item above row 143 and is reset to the full 240x320 screen
        		  // afterwards.
        		  setClipRect(0, 0, 240, 143);
        		  
        		  if(checkpointY != emptySlot) {
        			  drawMultiIcon(checkpointY, x+u, y+k, false, -1, false); 
        		  }
        		  
        		  else drawFrameTransformed(118, x+u, y+k, 3, 0);
        		  
     
        		 setClipRect(0, 0, 240, 320);
        		  
        		 drawFrameTransformed(91, 195, 143, Graphics.LEFT | Graphics.BOTTOM, 0);
        	  }
        }
        
        int best;
        

        if (containsEntry(best = findSlot(5, 0))) {
     	   drawFrameTransformed(120, 213, 125, 3, 0);
        }
        
        if (best == findPosition()) {
        	
        		if(equipSlot < 12) {
            		drawFrameTransformed(8+equipSlot, 201, 123, 3, 0);
        		}
        		
        		if(comboCount2 < 12) {
        		drawFrameTransformed(8+comboCount2, 221, 129, 3, 0);
        		}
        
        }
    }
    
    private static void drawProgressBar(int x, int y, int progress) {
        drawFrameTransformed(125, x, y, Graphics.TOP | Graphics.LEFT, 0);
        graphics.setColor(0x9FF4DE);
        // Progress runs 0 to 256; 256 fills 25 pixels, 128 fills 12.
        graphics.fillRect(x + 1, y + 1, (25 * progress) >> 8, 3);
    }

    private static void fillGradientH(int x, int y, int w, int h, int fromColor, int toColor, int bands) {
        if (h <= 0)
            return;
        if (bands <= 0)
            bands = 1;
        if (bands > h)
            bands = h;
        // Bands never exceed the height, so bandH is at least 1 pixel and the loop always advances
        // y.
        int bandH = h / bands;
        int ratioStep = 256 / bands;
        int endY = y + h;
        int ratio = 0;
        for (int i = 0; i < bands - 1; i++) {
            // Each band blends red and blue together in one multiply and green alone, then shifts
            // right by 8; masking before the shift drops the low-byte carry, so ratio 0 gives
            // fromColor and 256 would give toColor.
            graphics.setColor(
                    ((fromColor & 0xFF00FF) * (256 - ratio)
                            + (toColor & 0xFF00FF) * ratio & 0xFF00FF00
                            | (fromColor & 0x00FF00) * (256 - ratio)
                            + (toColor & 0x00FF00) * ratio & 0x00FF0000) >> 8);
            graphics.fillRect(x, y, w, bandH);
            y += bandH;
            ratio += ratioStep;
        }
        // The last band always gets toColor and absorbs the rounding remainder; with h 10 and 3
        // bands, bandH is 3 and this band is 4 tall.
        graphics.setColor(toColor);
        graphics.fillRect(x, y, w, endY - y);
    }

    private static void fillGradientV(int x, int y, int w, int h, int fromColor, int toColor, int bands) {
        if (w <= 0)
            return;
        if (bands <= 0)
            bands = 1;
        if (bands > w)
            bands = w;
        int bandW = w / bands;
        int ratioStep = 256 / bands;
        int endX = x + w;
        int ratio = 0;
        for (int i = 0; i < bands - 1; i++) {
            // Same channel blend as fillGradientH, stepping across x instead of y.
            graphics.setColor(
                    ((fromColor & 0xFF00FF) * (256 - ratio)
                            + (toColor & 0xFF00FF) * ratio & 0xFF00FF00
                            | (fromColor & 0x00FF00) * (256 - ratio)
                            + (toColor & 0x00FF00) * ratio & 0x00FF0000) >> 8);
            graphics.fillRect(x, y, bandW, h);
            x += bandW;
            ratio += ratioStep;
        }
        // The last column band takes toColor and the leftover width from integer division.
        graphics.setColor(toColor);
        graphics.fillRect(x, y, endX - x, h);
    }

    private static int digitsWidth(int num, int baseFrame) {
        int width = 0;
        // A do loop so zero still counts as one digit; negative numbers are not handled.
        do {
            width += getFrameWidth(baseFrame + (num % 10));
            num /= 10;
        } while (num > 0);
        return width;
    }

    private static void drawNumber(int num, int x, int y, int baseFrame, int anchor, int extraFrame) {
        int totalW = digitsWidth(num, baseFrame);
        if (extraFrame >= 0)
            totalW += getFrameWidth(extraFrame);
        // Digits are drawn right to left, so x is first moved to the right edge
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)
                || anchor == (Graphics.HCENTER | Graphics.BOTTOM)
                || anchor == (Graphics.HCENTER | Graphics.TOP)) {
            x += totalW >> 1;
        } else if (anchor == (Graphics.LEFT | Graphics.VCENTER)
                || anchor == (Graphics.LEFT | Graphics.BOTTOM)
                || anchor == (Graphics.LEFT | Graphics.TOP)) {
            x += totalW;
        }
        if (anchor == (Graphics.HCENTER | Graphics.VCENTER)
                || anchor == (Graphics.LEFT | Graphics.VCENTER)
                || anchor == (Graphics.RIGHT | Graphics.VCENTER)) {
            // Vertical anchor uses one digit height, assuming all digits share it.
            y -= getFrameHeight(baseFrame) >> 1;
        } else if (anchor == (Graphics.HCENTER | Graphics.BOTTOM)
                || anchor == (Graphics.LEFT | Graphics.BOTTOM)
                || anchor == (Graphics.RIGHT | Graphics.BOTTOM)) {
            y -= getFrameHeight(baseFrame);
        }
        do {
            int digit = num % 10;
            int frame = baseFrame + digit;
            drawFrameTransformed(frame, x, y, Graphics.TOP | Graphics.RIGHT, 0);
            x -= getFrameWidth(frame);
            num /= 10;
        } while (num > 0);
        // The extra frame goes on the left of the digits, since x has moved past them.
        if (extraFrame >= 0)
            drawFrameTransformed(extraFrame, x, y, Graphics.TOP | Graphics.RIGHT, 0);
    }

    private static void drawCompass(int x, int y) {
        int heading;
        drawFrameTransformed(315, x, y, Graphics.TOP | Graphics.LEFT, 0);
        
        // Angle in 15 degree steps, 90 pointing up
        int i = 90-((fadeTarget != 0 ? elapsedTime*360 / fadeTarget : 0)+8)/15*15;
        if (i < 0) {
        	i += 360;
        }
        
        int u = -1;
        int kl = 0;
        heading = i;
        // kl selects the transform for the quadrant, so one set of frames covers all headings.
        if (heading > 270)
        	kl = 1;
        else if (heading >= 180)
        	kl = 2;
        else if (heading > 90)
        	kl = 3;
        
        // 90 and 270 share frame 322; the rest use 316 to 321 by angle within the quadrant.
        if (heading == 90 || heading == 270) {
            u = 322;
        } else {
            switch (heading % 90) {
                case 0:
                	u = 316;
                    break;
                                case 15:
                	u = 317;
                    break;
                                case 30:
                	u = 318;
                    break;
                                case 45:
                	u = 319;
                    break;
                                case 60:
                	u = 320;
                    break;
                                case 75:
                	u = 321;
                    break;
            }
        }
        
        if (heading == 0 || heading >= 270){
        	y += 7+3;
        }
        
        else if (heading >= 180) {
        	x -= 7+3;
        	y += 7+3;
        }
        else if (heading > 90){
        	x -= 7+3;
        }
        
        x += 20;
        y += 8;
        drawFrameTransformed(u, x-2, y, Graphics.TOP | Graphics.LEFT, kl);
    }

    private static void drawClippedImage(int x, int y, int h, int imgIdx) {
        // Clip to the h pixels above y, the image is bottom-anchored at y
    	setClipRect(0, y-h, 240, h);
        drawFrameTransformed(imgIdx, x, y, Graphics.BOTTOM | Graphics.HCENTER, 0);
        setClipRect(0, 0, 240, 320);
    }

    private static void clearPopup() {
        popupState = -1;
    }

    private static void showPopup(int type, int hudPos) {
        popupState = type;
        popupSelection = 0;
        hudPosition = hudPos;
        popupStartTime = clock;
        
        // Text popup types 4 to 7 lay out their text and close on a deadline; choice popups get -1
        // and never time out.
        if(type == 4) {
    		layoutTextBox(1024, labels[316], 0, 0, 240, 320, 15, 15, 15, true);
    		popupDeadline = clock + 3000;
    		return;
    	}
        
        if(type == 7) {
    		layoutTextBox(1024, labels[61], 0, 0, 240, 320, 15, 15, 15, true);
    		popupDeadline = clock + 3000;
    		return;
    	}
        
        if(type == 5) {
        	layoutTextBox(1024, labels[315], 0, 0, 240, 320, 15, 15, 15, true);
    		popupDeadline = clock + 2500;
        	return;
        }
        
        if(type == 6) {
        	String text;
        	if(level > 2) {
        		text = substitutePlaceholder(labels[136], ""+(level-1), 1);
        	}
        	
        	else {
        		text = labels[137];
        	}
        	
        	layoutTextBox(1024, text, 0, 0, 240, 320, 15, 15, 15, true);
    		popupDeadline = clock + 2500;
        	return;
        }
        
        if(type == 3) {
         	int sl;
        	// The centring offset must match drawPopup, so both compute 84 + (5 - items) * 22 / 2.
        	popupItems = (sl = linkState(itemStates[hudPos])) + 1;
            pendingFrame = 84 + ((5 - popupItems) * 22 >> 1);
            popupRowHeight = 22 + 4;
            popupDeadline = -1;
            
        }
        
        else {
        	popupItems = 5;
        	pendingFrame =84;
        	popupRowHeight = 22;
        	popupDeadline = -1;
        }
        
        
    }

    private static boolean updatePopup() {
    	// When popup 5 expires it chains into popup 7 or 6 instead of closing, so only other types
    	// return true.
    	if (clock > popupDeadline) {
    		
    		if(popupState == 5) {
    			if(level <= 1) {
    				showPopup(7, 0);
    			}
    			
    			else {
    				showPopup(6, 0);
    			}
    		}
    		
    		else {
    			popupState = -1;
    			return true;
    		}
       
        }
    	
    	return false;
    }

    private static void drawFrame(int cx, int cy, int w, int h) {
    	int u = 12;
        int trimX = 12, trimY = 12;
        // Interior width rounds up to whole 12-pixel tiles, so the frame may be wider than asked.
        int cols = (w - trimX - trimX + u - 1) / u;
        int rows = (h - trimY - trimY + u - 1) / u;
        int outerW = u * cols + trimX + 12;
        int outerH = u * rows + trimY + 12;
        int x0 = cx - (outerW >> 1);
        int y0 = cy - (outerH >> 1);
        graphics.setColor(0xFDFDD2);
        graphics.fillRect(x0 + 5, y0 + 5, outerW - 10, outerH - 10);
        for (int xx = x0 + u; xx < x0 + outerW - u; xx += u) {
            drawFrameTransformed(288, xx, y0, Graphics.TOP | Graphics.LEFT, 0);
            drawFrameTransformed(289, xx, y0 + outerH, Graphics.LEFT | Graphics.BOTTOM,
                    0);
        }
        for (int yy = y0 + u; yy < y0 + outerH - u; yy += u) {
            drawFrameTransformed(290, x0, yy, Graphics.TOP | Graphics.LEFT, 0);
            drawFrameTransformed(291, x0 + outerW, yy,
                    Graphics.TOP | Graphics.RIGHT, 0);
        }
        drawFrameTransformed(284, x0, y0, Graphics.TOP | Graphics.LEFT, 0);
        drawFrameTransformed(285, x0 + outerW, y0, Graphics.TOP | Graphics.RIGHT,
                0);
        drawFrameTransformed(286, x0, y0 + outerH, Graphics.LEFT | Graphics.BOTTOM,
                0);
        drawFrameTransformed(287, x0 + outerW, y0 + outerH,
                Graphics.RIGHT | Graphics.BOTTOM, 0);
    }

    private static void drawPopup() {
        if (popupState <= 0) {
            return;
        }
        // Text popups (types 4 and up): framed text box only
    	if (popupState >= 4) {
    		drawFrame(cursorX2+(cellW>>1), baseY+(cellH>>1), cellW, cellH);
    		graphics.setColor(0x0490DE);
    		textColor = 0xFFFE8E;
    		drawText(armorIndex, bannerX2, bannerY2, bannerHeight);
            return; 
    	}

        drawFrame(139, 157, 120, 48);
        int fx = 0, fy = 157, popupW = 0, popupH = 0;
        int x2;
        if(popupState == 1) {
        int x = 84; x2 = 84;
        
        for(int c = 0; c < popupItems-1; c++) {
        	drawFrameTransformed(292+c, x+(22-(getFrameWidth(292+c)))/2, fy, Graphics.VCENTER | Graphics.LEFT, 0);
        	x+=22;
        }
        
        drawFrameTransformed(300, x+(22-(getFrameWidth(300)))/2, fy, Graphics.VCENTER | Graphics.LEFT, 0);

       }
        
        else if(popupState == 2) {
        int x = 84; x2 = 84;
        
		for(int c = 0; c < popupItems-1; c++) {
        	// Frame drawn and frame measured differ by one here, so centring uses the width of the
        	// previous image.
        	drawFrameTransformed(292+4+c, x+(22-(getFrameWidth(292+3+c)))/2, fy, Graphics.VCENTER | Graphics.LEFT, 0);
        	x+=22;
        }
        
        drawFrameTransformed(300, x+(22-(getFrameWidth(300)))/2, fy, Graphics.VCENTER | Graphics.LEFT, 0);
        
        
        }
        
        else if(popupState == 3) {
        	int x = 84 + ((5-popupItems)*22 >> 1);
        	x2 = x;
        	for (int c = 0; c < popupItems - 1; c++) {
            	int imgIdx = c == 0 ? 26 : 305;
            	if(c == 0) {
            		drawFrameTransformed(imgIdx, x+(22-getFrameWidth(imgIdx))/2, fy, Graphics.VCENTER | Graphics.LEFT, 0);
            	}
            	else{
            		drawFrameTransformed(imgIdx+c, x+(22-(getFrameWidth(imgIdx+c)))/2, fy, Graphics.VCENTER | Graphics.LEFT, 0);
            	}
            	x += 22;
            }

            drawFrameTransformed(300, x+(22-(getFrameWidth(300)))/2, fy, Graphics.VCENTER | Graphics.LEFT, 0);
        }
        else {
        	return;
        }
        
        
        // Highlight around the selected entry
        graphics.setColor(0x80FF);
        // The two rectangles form a double outline: light inside, dark one pixel outside.
        graphics.drawRect(x2+22*popupSelection, fy-(popupRowHeight>>1), 22-1, popupRowHeight-1);
        graphics.setColor(0x80);
        graphics.drawRect(x2+22*(popupSelection)-1, fy-(popupRowHeight>>1)-1, 22+1, popupRowHeight+1);
        
    }

    private static void handleKey(int keyState) {
        if (popupState <= 0) {
            return;
        }
        if (popupState >= 4) {
            return;
        }
        // The first two keys wrap the selection around both ends.
        if (containsKey(keyState, 131076)) {
            popupSelection--;
            if (popupSelection < 0)
                popupSelection = popupItems - 1;
        }
        if (containsKey(keyState, 131078)) {
            popupSelection++;
            if (popupSelection >= popupItems)
                popupSelection = 0;
        }
        if (containsKey(keyState, 131084)) {
            // Confirm is ignored within 200 ms of opening or the last confirm, so one press does
            // not act twice.
            if (clock >= popupStartTime + 200) {
                popupStartTime = clock;
                if(closePopup()) {
                	popupState = -1;
                }
            }
        }
    }

    private static boolean closePopup() {
    	if(isBuildMode) {
    		// In build mode a popup stays open unless skipping is allowed.
    		if(!canUseSkip()) {
    			return false;
    		}
    	}
    	
    	
    	int cv;
    	cv = getStackSize();
    	
    	// The last entry of each popup is the cancel choice
    	if(popupState == 1) {
 
    		if(popupSelection != popupItems - 1) {
    			addStackEntry(hudPosition, popupSelection);
    		}
    	}
    	
    	
    	else if(popupState == 2) {
    		if(popupSelection != popupItems - 1) {
    			addStackEntry(hudPosition, popupSelection);
    		}
    			
    		}
    	
    	else if(popupState == 3) {
    		if(popupSelection != popupItems - 1) {
    			addStackEntry(hudPosition, popupSelection);
    		}
    	}
    	
    	
    	 // The first entry is entered only when this choice started an empty stack, not when it
    	 // adds to a running one.
    	 if(cv == 0 && getStackSize() > 0) {
    		enterSlot(getStackEntry(0));
    	}
    	
    	 if(isBuildMode) {
    		 advanceWave();
    	 }
    	 
    	return true;
	}



}
