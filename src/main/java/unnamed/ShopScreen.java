/*
 * Runs a two-level shop menu whose items are paid for by sending messages through
 * Progress.purchase. selectItem records which screen to return to and opens the menu through
 * openShop. handleKey then moves the cursor, enters a category and scrolls the description; once
 * the description is scrolled to the end, it starts a purchase or a spend-gated gift claim. In
 * state 4, update calls grantItem, which counts one sent message and, once an item's message limit
 * is met, applies the reward, saves and switches back to the saved screen. paint draws the list,
 * the description and a dialog chosen by state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import main.GameScreen;

public final class ShopScreen extends Widget {
    /**
     * -1 shows the four-row category list; any other value is a row index into menuLayout, whose
     * entries are item ids.
     */
    private byte category = -1;
    private byte cursor;
    /**
     * 0 browsing, 1 asking to send the next of several messages, 2 purchase done, 3 purchase
     * failed, 4 sending; paint picks its dialog from this, and update acts on 4 and 2.
     */
    private byte state;
    /**
     * scrollTop is the first list row drawn and scrollOffset is the cursor's place inside the
     * visible window; up and down moves keep cursor equal to scrollTop + scrollOffset.
     */
    private byte scrollTop;
    private byte visibleRows = 4;
    private byte scrollOffset;
    /**
     * The item last chosen; in state 0 the back key picks its exit from it, and grantItem applies
     * its reward.
     */
    private byte itemId = 0;
    public String[][] itemNames;
    /**
     * Number of messages an item needs before grantItem completes it; a limit above 1 shows the
     * state-1 prompt first.
     */
    public byte[] smsLimits;
    /**
     * Amount each item adds to the spent total at index 25 and passes to purchase; items 6..9 cost
     * 0.
     */
    private byte[] itemCosts = new byte[]{2, 2, 2, 1, 1, 2, 0, 0, 0, 0};
    // [itemId << 1]: completed purchases, [(itemId << 1) + 1]: messages sent, [25]: total amount spent
    public byte[] purchaseCounts = new byte[26];
    public String[][] categoryLabels;
    public byte[][] menuLayout;
    /**
     * A nonzero cap blocks buying once the item's completed count reaches it; 0 leaves the item
     * unlimited.
     */
    public byte[] itemCaps;
    /**
     * How far one confirm scrolls the description; a purchase goes ahead only when GameUtil.offset
     * plus this reaches the end of GameUtil.buffer.
     */
    private int scrollStep;
    /**
     * savedTarget and savedScreen hold game.screen and the screen id captured by selectItem;
     * savedTarget stays -1 until then, and back then closes the hub menu instead of switching
     * screens.
     */
    public byte savedTarget = -1;
    private int savedScreen = -1;
    public Graphics screen;
    private GameScreen game;
    /**
     * Key code acted on by handleKey: -7 backs out, -6 confirms a purchase, -2 moves the cursor
     * forward and -1 moves it back.
     */
    public int pendingKey2;

    public ShopScreen(GameScreen game) {
        super(176, 208);
        this.game = game;
    }

    /**
     * Returns to the category list in state 0, with game.screen 120, before switching to screen
     * 105; scrollTop and scrollOffset keep their old values.
     */
    public final void openShop() {
        GameUtil.redraw = 1;
        this.category = -1;
        this.cursor = 0;
        this.state = 0;
        this.itemId = 0;
        this.game.resetInput();
        this.game.screen = 120;
        this.game.switchScreen(105, false, false);
        if (this.game.soundOn) {
            this.game.stopMusic();
        }

    }

    final void selectItem(int categoryId, boolean flag) {
        // Every category but 6 needs at least one completed purchase of item 5 (index 10 is 5 <<
        // 1). While townView.locked is 1, only category 4 opens and any other request does
        // nothing.
        if (categoryId != 6 && this.purchaseCounts[10] == 0) {
            this.game.showText("该功能尚未开启", 3);
        } else if (categoryId != 4 && this.game.townView.locked == 1) {
            ;
        } else {
            // The hub runs as screenId 30 but is entered as 102.
            this.savedScreen = this.game.screenId == 30 ? 102 : this.game.screenId;
            // Captured before openShop sets game.screen to 120, so grantItem and the back key can
            // restore it.
            this.savedTarget = this.game.screen;
            this.openShop();
            this.category = (byte)categoryId;
            this.cursor = 0;
            // category was just set from categoryId and cursor is 0, so this picks the first item
            // of the chosen list.
            if(this.category == -1) {
                this.itemId = menuLayout[cursor][0];
            } else {
                this.itemId = menuLayout[category][cursor];
            }
        }
    }

    private void resetCursor() {
        this.cursor = 0;
        this.scrollTop = 0;
        this.scrollOffset = 0;
        GameUtil.redraw = 1;
    }

    /**
     * Counts one sent message for itemId. With a limit of 3, the first two calls only set state 1;
     * the third clears the count, adds one completed purchase and applies the reward.
     */
    private void grantItem() {
        this.purchaseCounts[(this.itemId << 1) + 1]++;
        // gift items 6..9 do not add to the amount spent
        if(this.itemId!=6 && this.itemId!=7 && this.itemId!=8 && this.itemId!=9)
        if(purchaseCounts[25] + itemCosts[itemId] > 127) {
        	purchaseCounts[25] = 127;
        } else {
        	purchaseCounts[25] += itemCosts[itemId];
        }
        if (this.purchaseCounts[(this.itemId << 1) + 1] >= this.smsLimits[this.itemId]) {
            // Resetting idleTicks lets update leave state 2 only after it passes 8 again.
            GameUtil.idleTicks = 0;
            this.state = 2;
            this.purchaseCounts[(this.itemId << 1) + 1] = 0;
            this.purchaseCounts[this.itemId << 1]=(byte)(this.purchaseCounts[this.itemId << 1] + 1);
            
            this.game.refresh();
           
            byte grantedId = this.itemId;
            ShopScreen shop = this;
            GameUtil.redraw = 1;
            // Item 3 has no case, so it only counts the purchase.
            switch(grantedId) {
            case 0:
                shop.game.money += 15000;
                shop.game.saveState();
                break;
            case 1:
                shop.game.spirit += 1500;
                if (shop.game.screenId != 103) {
                    shop.game.saveState();
                }
                break;
            case 2:
                // Only a hub stage of 99 is reset to 0.
                if (shop.game.hub.stage == 99) {
                    shop.game.hub.stage = 0;
                }
                break;
            case 4:
                // Each hub item with knockedOut == 1 is reset and given status 0, and then 5000
                // money is added.
                for(int index = 0; index < shop.game.hub.items.length; ++index) {
                    if(shop.game.hub.items[index].knockedOut == 1) {
                        shop.game.hub.items[index].reset();
                        shop.game.hub.items[index].setStatus(0);
                    }
                }
                shop.game.money += 5000;
                break;
            case 5:
                shop.game.saveState();
                break;
            case 6:
                // If addPet returns -1, the completed count is cleared so the gift can be claimed
                // again; the hub menu closes either way.
                if (shop.game.hub.addPet(2, 20, 3, 2) == -1) {
                    shop.purchaseCounts[shop.itemId << 1] = 0;
                } else {
                    shop.game.saveState();
                }

                shop.game.hub.closeMenu();
                break;
            case 7:
            	shop.game.townView.addItem(36, 1);
            	shop.game.townView.addItem(46, 1);
            	shop.game.saveState();
                shop.game.showText("获得大礼包道具", 2);
                break;
            case 8:
            	shop.game.townView.addItem(2, 10);
            	shop.game.townView.addItem(5, 10);
            	shop.game.townView.addItem(9, 2);
            	shop.game.saveState();
                shop.game.showText("获得大礼包道具", 2);
            	break;
            case 9:
            	shop.game.townView.addItem(18, 1);
            	shop.game.townView.addItem(58, 1);
            	shop.game.townView.addItem(9, 10);
            	shop.game.saveState();
                shop.game.showText("获得大礼包道具", 2);
            	break;
            default:
                break;
            }

            // If the shop was opened through selectItem, the saved screen is restored, with screen
            // id 30 again mapped to 102.
            if (shop.savedTarget != -1) {
                shop.game.screen = shop.savedTarget;
                if (shop.savedScreen == 30) {
                    shop.savedScreen = 102;
                }

                shop.game.switchScreen(shop.savedScreen, false, false);
                GameScreen.clearRefs();

                if (grantedId == 4) {
                    shop.game.battleView.reset();
                }
                // On game screens -10 and -70 the current music track is restarted, since openShop
                // may have stopped it.
                if (shop.game.screen == -10 || shop.game.screen == -70) {
                	 if (null != shop.game.music) {
                		 shop.game.playMusic(shop.game.music.track);
                	 }
                }
                
            }
        } else {
            this.state = 1;
        }

        // Runs after every call, whether or not the item completed.
        GameUtil.recordObject(this.purchaseCounts, 2);
        GameUtil.recordObject(this.purchaseCounts, 4);
    }

    public final void init() {
    }


    /**
     * Ignores value and returns the inherited status field.
     */
    public final int nextStatus(int value) {
        return this.status;
    }


    /**
     * Forwards the key to game.handleKey, acts on pendingKey2, then sets visibleRows, may restart
     * music and clears input.
     */
    protected final void handleKey(int key) {
        this.game.handleKey(key);
        if (this.game.isConfirmKey()) {
            this.game.textTimer = 0;
        }

        // In state 0 the back key's exit depends on the last item; in states 1 to 3 it only
        // returns to browsing.
        if (this.pendingKey2 == -7) {
            GameUtil.redraw = 1;
            switch(this.state) {
            case 0:
                // Items 4, 5 and 3 always use their own exits. Items 0, 1 and 2 do so only when a
                // saved target exists; otherwise the key leaves the category, or the whole shop
                // from the category list.
                if (this.itemId == 4) {
                    this.game.screen = 40;
                    this.game.switchScreen(this.savedScreen, false, false);
                } else if (this.itemId == 5) {
                    this.game.hub.closeMenu();
                } else if ((this.itemId == 0 || this.itemId == 1) && this.savedTarget != -1) {
                    this.game.screen = this.savedTarget;
                    this.game.switchScreen(this.savedScreen, false, false);
                } else if (this.itemId == 2 && this.savedTarget != -1) {
                    this.game.hub.closeMenu();
                } else if (this.itemId == 3) {
                    this.game.screen = this.savedTarget;
                    this.game.switchScreen(this.savedScreen, false, false);
                } else if (this.category != -1) {
                    // resetCursor then sets cursor back to 0.
                    this.cursor = this.category;
                    this.resetCursor();
                    this.category = -1;
                } else {
                    this.resetCursor();
                    if (this.savedTarget != -1) {
                        this.game.screen = this.savedTarget;
                        this.game.switchScreen(this.savedScreen, false, false);
                    } else {
                        this.game.hub.closeMenu();
                    }
                }
                break;
            case 1:
            case 2:
            case 3:
                this.state = 0;
                break;
            default:
                break;
            }

        } else {
            if (this.game.isConfirmKey()) {
            	
                // Each confirm in state 1 first scrolls the description by scrollStep. Only at the
                // end does purchase run, setting state 4 on true and state 3 on false.
                if (this.state == 1 && this.pendingKey2 == -6) {
                    this.game.repaint();
                    if (GameUtil.offset + this.scrollStep >= GameUtil.buffer.length) {
                        if (Progress.forMidlet(this.game.midlet).purchase(true, this.itemId, itemCosts[itemId])) {
                            this.state = 4;
                        } else {
                            this.state = 3;
                        }
                    } else {
                        GameUtil.offset += this.scrollStep;
                    }
                } else if (this.state != 2 && this.state != 3) {
                    if (this.state == 0) {
                        if (this.category == -1) {
                            // From the category list, confirm opens the cursor's row as a
                            // category.
                            this.category = this.cursor;
                            this.cursor = 0;
                            this.resetCursor();
                        } else {
                      
						if (this.category == -1) {
							this.itemId = menuLayout[cursor][0];
						} else {
							this.itemId = menuLayout[category][cursor];
						}

						// While the description can still scroll, confirm scrolls it and returns
						// early, skipping the visibleRows and music steps at the end.
						if (GameUtil.offset + this.scrollStep < GameUtil.buffer.length) {
                        	   GameUtil.offset += this.scrollStep;
                               this.game.resetInput();
                               return;
                        } else {
                            // If the item has a nonzero cap that its completed count has reached,
                            // the item's third name string is shown instead of buying.
                            if (this.itemCaps[this.itemId] != 0 && this.purchaseCounts[this.itemId << 1] >= this.itemCaps[this.itemId]) {
                                this.game.showText(this.itemNames[this.itemId][2], 0);
                            } else if (this.itemId >= 6 && this.itemId <= 9) {
                            	// gift items are claimed once enough has been spent
                            	if (this.itemId == 6) {
                                    // Item 6 needs a spent total of at least 10, a free slot in
                                    // hub.pets and a townView.selectedIndex other than -1. Items
                                    // 7, 8 and 9 need 6, 4 and 16. Claims call grantItem directly,
                                    // so no message is sent.
                                    if (this.purchaseCounts[25]  >= 10) {
	                            		if (this.game.hub.petCount < this.game.hub.pets.length) {
	                            			if(this.game.townView.selectedIndex != -1) {
	                            				grantItem();
	                            			} else {
	                            				this.game.showText("河图尚未开启，暂时不能领取。", 0);
	                            			}
	                            		} else {
	                            			this.game.showText("炼妖壶已满，暂时不能领取。", 0);
	                            		}
                                    } else {
										this.game.showText("消费金额不够，暂时不能领取。", 0);
									}
                            	} else if (this.itemId == 7) {
                            		if (this.purchaseCounts[25]  >= 6) {
                            			grantItem();
                            		} else {
                            			this.game.showText("消费金额不够，暂时不能领取。", 0);
                            		}
                            	} else if (this.itemId == 8) {
                            		if (this.purchaseCounts[25]  >= 4) {
                            			grantItem();
                            		} else {
                            			this.game.showText("消费金额不够，暂时不能领取。", 0);
                            		}
                            	} else if (this.itemId == 9) {
                            		if (this.purchaseCounts[25]  >= 16) {
                            			grantItem();
                            		} else {
                            			this.game.showText("消费金额不够，暂时不能领取。", 0);
                            		}
                            	}
                            } else if (this.pendingKey2 == -6) {
                                // A single-message item runs purchase on this same confirm once
                                // the description is scrolled to the end.
                                if (this.smsLimits[this.itemId] > 1) {
                                    this.state = 1;
                                } else {
                                    this.game.repaint();
                                    if (GameUtil.offset + this.scrollStep >= GameUtil.buffer.length) {
                                		if (Progress.forMidlet(this.game.midlet).purchase(true, this.itemId, itemCosts[itemId])) {
                            				this.state = 4;
                            			} else {
                            				this.state = 3;
                            			}
                                    } else {
                                        GameUtil.offset += this.scrollStep;
                                    }

                                }
                            }

                        }
                    }
                    }
                } else {
                    // A confirm in states 2 and 3 dismisses the dialog; in states 1 and 4 without
                    // key -6, nothing happens.
                    this.state = 0;
                }
            } else if (this.state == 0) {
                // The category list always has four rows; an item list has as many rows as its
                // menuLayout row.
                int rowCount = this.category == -1 ? 4 : this.menuLayout[this.category].length;

                if (this.pendingKey2 == -2) {
                    GameUtil.redraw = 1;
                    ++this.cursor;
                    ++this.scrollOffset;
                    if (this.scrollOffset >= this.visibleRows) {
                        this.scrollOffset = (byte)(this.visibleRows - 1);
                        ++this.scrollTop;
                    }

                    // Moving past the last row wraps to the top and resets the window.
                    if (this.cursor >= rowCount) {
                    	this.cursor = 0;
                    	this.scrollOffset = 0;
                    	this.scrollTop = 0;
                    }
                } else if (this.pendingKey2 == -1) {
                    GameUtil.redraw = 1;
                    --this.cursor;
                    --this.scrollOffset;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                        --this.scrollTop;
                    }

                    // Moving above row 0 wraps to the bottom. For example, 5 rows with visibleRows
                    // 3 give cursor 4, scrollOffset 2 and scrollTop 2, while 2 rows give cursor 1,
                    // scrollOffset 1 and scrollTop 0.
                    if (this.cursor < 0) {
                        this.cursor = (byte)(rowCount - 1);
                        this.scrollOffset = (byte)(this.visibleRows - 1);
                        if (this.visibleRows > rowCount) {
                            this.scrollOffset = (byte)(rowCount - 1);
                        }

                        this.scrollTop = (byte)(rowCount - this.visibleRows);
                        if (this.scrollTop < 0) {
                            this.scrollTop = 0;
                        }
                    }
                }
             
            }
        }

		// Set after the key is handled, so the next paint and cursor move use 4 rows in the
		// category list and 3 in an item list.
		if (this.category == -1) {
			this.visibleRows = 4;
		} else {
			this.visibleRows = 3;
		}
		if (this.game.screen == -10 || this.game.screen == -70) {
			 if (null != this.game.music) {
				 this.game.playMusic(this.game.music.track);
			 }
		}

		this.game.resetInput();
	}

    /**
     * Draws on the screen field, not on the Graphics passed in, so screen must be assigned before
     * the first paint.
     */
    protected final void paint(Graphics graphics) {
        if (this.game.hub.overlay != null) {
            this.game.hub.paintOverlay(graphics);
        } else if (this.game.battleView.effects != null) {
            this.game.battleView.updateEffects();
        }
        this.screen.setColor(16768391);
        this.screen.fillRect(0, 0, 176, 208);
        int line;
        if (this.category == -1) {
            GameScreen.drawFrame(this.screen, 97, 0, 88, 104, 50);
            GameScreen.drawFrame(this.screen, 97, 0, 88, 104, 51);
            line = 0;

            for(int row = this.scrollTop; row < this.scrollTop + this.visibleRows; ++row) {
                if (this.cursor == row) {
                    // The y position steps 20 pixels per line within the window, so line, not row,
                    // places each entry.
                    GameScreen.drawFrame(this.screen, 97, 0, 88, 31 + line * 20 , 47);
                    this.game.drawCursor(this.screen, 128, 47 + line * 20);
                }

                BitmapFont.drawColoredString(this.screen, this.categoryLabels[row][0], 88, 24 + line * 20, 17, 11063149, 7528939);
                ++line;
            }

            // The scroll text is reloaded only while redraw is 1, which key handling sets after
            // each move.
            if (GameUtil.redraw == 1) {
                GameUtil.setScrollText(this.categoryLabels[this.cursor][1], 161, 0);
            }
            GameUtil.drawScrollText(72, 7, 114, 5);
        } else {
            GameScreen.drawFrame(this.screen, 97, 0, 88, 104, 50);
            GameScreen.drawFrame(this.screen, 97, 0, 88, 104, 52);
            line = 0;
            int row = this.scrollTop;

            // Also stops at the end of the item row, so a short list draws fewer than visibleRows
            // rows.
            for(int top = this.scrollTop; row < top + this.visibleRows && row < this.menuLayout[this.category].length; ++row) {
                if (this.cursor == row) {
                    GameScreen.drawFrame(this.screen, 97, 0, 88, 36 + line * 20 , 47);
                    this.game.drawCursor(this.screen, 128, 45 + line * 20);
                } else {
                    GameScreen.drawFrame(this.screen, 97, 0, 88, 36 + line * 20 , 48);
                }

                BitmapFont.drawColoredString(this.screen, this.itemNames[this.menuLayout[this.category][row]][0], 88, 28 + line * 20, 17, 11063149, 7528939);
                ++line;
            }

            if (GameUtil.redraw == 1) {
                GameUtil.setScrollText(this.itemNames[this.menuLayout[this.category][this.cursor]][1], 161, 0);
            }
            // Fixed here, so the confirm paths in handleKey scroll by 4 once an item list has been
            // painted.
            this.scrollStep = 4;
            GameUtil.drawPanel(7, 106, this.scrollStep);
        }

        if (this.state == 1) {
            // Shows the messages sent so far and how many remain; a limit of 3 with 1 sent gives 1
            // and 2.
            GameUtil.showConfirm(new StringBuffer().append("您已发送").append(this.purchaseCounts[(this.itemId << 1) + 1]).append("条短信，购买此项还需发送").append(this.smsLimits[this.itemId] - this.purchaseCounts[(this.itemId << 1) + 1]).append("条短信，确定发送短信吗？").toString(), 8, -88);
        } else if (this.state == 2) {
            // On screen id 103, where item 1 skips saveState, a different success text is shown.
            if (this.game.screenId == 103) {
                this.game.showText("购买成功！注意保存游戏", 3);
            } else if(this.itemId == 6 || this.itemId == 7 || this.itemId == 8 || this.itemId == 9){
	            GameUtil.showConfirm("领取成功！ 自动保存游戏", 8, -88);
            } else if (this.itemId == 5) {
                this.game.showText("购买成功！ 自动保存游戏。新游戏后此计费点不用再次购买。", 3);
            } else if (this.itemId == 2) {
                this.game.showText("购买成功！ 自动保存游戏。", 2);
            } else {
                GameUtil.showConfirm("购买成功！ 自动保存游戏", 8, -88);
            }
        } else if (this.state == 3) {
            GameUtil.showConfirm("购买失败！", 8, -88);
        } else if (this.state == 4) {
            GameUtil.showConfirm("发送中...", 8, -88);
        }

        BitmapFont.drawShadedString(this.screen, "短信商城", 88, 5, 17, 3);
        if (this.category != -1) {
            // The spent total is shown only inside an item list.
            GameUtil.drawStyledText(4, "已消费" + " " + this.purchaseCounts[25] + "元", 88, 188, 17);
        }

        this.game.drawYes(this.screen);
        this.game.drawNo(this.screen);
    }
    

    /**
     * In state 4, grantItem runs once and moves to state 1 or 2. State 2 falls back to 0 once
     * idleTicks exceeds 8. The method always returns true.
     */
    protected final boolean update() {
        ShopScreen shop = this;
        if(state == 4) {
        	grantItem();
        } else if (shop.state == 2) {
			if (GameUtil.idleTicks > 8) {
				shop.state = 0;
			}
		}
        return true;
    }

    public final void release() {
    }
}
