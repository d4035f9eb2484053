/*
 * Draws the card table overlay and runs its timed animations: dealing cards to player and dealer,
 * sliding a split card, and moving bet stacks for deals, doubles, payouts and insurance. Each
 * start method sets action, phase and the data to animate, then startTicker schedules a task every
 * 50 ms. That task dispatches on action to one update method, which steps frame or step, moves
 * positions, calls GameEngine back at fixed ticks and repaints. paint draws the engine's table
 * plus whatever phase selects, and while action is 0 the key handler moves over four action
 * buttons and sends the chosen one to the engine.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class GameScene implements GameScreen {

	// Button layout
	public static final int[] xPositions = {
			GameData.screenWidth >> 2,
			GameData.screenWidth >> 2,
			(GameData.screenWidth * 3) >> 2,
			(GameData.screenWidth * 3) >> 2 };
	/**
	 * Buttons 0 and 1 sit in the left-quarter column and 2 and 3 in the three-quarter column, with
	 * 0 and 2 on the upper row. xPositions is computed once when the class loads, so
	 * GameData.screenWidth must already be set by then.
	 */
	public static final int[] yPositions = { 145, 161, 145, 161 };

	// Current action state (determines which animation to play)
	private int action;
	// Animation phase counter
	private int phase;

	private GameEngine controller;
	private MainCanvas canvas;

	// Button enable states (false = greyed out)
	private boolean[] enabled = { true, true, false, false };
	// Currently highlighted button index
	private int selected;
	// Frame counter within animation
	private int frame;

	/**
	 * X of the player card animation for each player, indexed by currentPlayer.
	 */
	public static final int[] slotX = { 60, 150 };
	// Chip stack X coordinates [slot][player]
	public static final int[][] slotPositions = {
			{ 64, 105 },
			{ 64, 44 },
			{ 100, 100 },
			{ 100, 44 }
	};

	// Chip stack start positions [player][pick]
	public static final int[][][] targetPositions = {
			{ { 64, 100 }, { 64, 38 } },
			{ { 100, 100 }, { 100, 38 } }
	};

	// Animation parameters
	private int offsetX; // Sprite sheet X offset of the current frame
	private int offsetY; // Sprite sheet Y offset of the current frame
	private int clipWidth; // Current animation clip width
	private int clipHeight; // Current animation clip height
	private int handX; // Dealt card X position
	private int handY; // Dealt card Y position
	private int dropX; // Card drop X position
	private int dropY; // Card drop Y position
	private int cardLift; // X position of the sliding card
	private int selectedSlot; // Currently selected target slot
	private int targetX; // Chip stack X position
	private int targetY; // Chip stack Y position
	private int cardIndex; // Index of the card being dealt
	private int step; // Animation sub-step counter
	public int currentPlayer; // Current active player
	private boolean dropping; // Card dropping flag
	private Card card; // Current card being animated

	// Chip counts per chip type for the stack being drawn
	private int[] stackCounts = new int[3];

	private boolean hasBackOption; // Fire returns to the menu

	private boolean showHint; // Draw the action buttons

	// Chosen position per player; -1 means none
	private int[] picks;
	// Player bids for current round
	private int[] bids;

	// Starting chip stack Y for each pick
	private int[] pickY = { 120, 30 };

	// Cards to deal in current round
	private Card[] cards;

	// Animation timer task
	private TimerTask ticker;
	// Round finished flag
	public boolean finished;

	/**
	 * Starts with one bid and one pick entry per player and the buttons in their reset state.
	 */
	public GameScene(GameEngine controller, MainCanvas canvas) {
		this.controller = controller;
		this.canvas = canvas;
		bids = new int[2];
		picks = new int[2];
		reset();
	}

	/**
	 * Buttons 2 and 3 are turned off again by reset and by every fire press in moveSelection.
	 */
	public final void enableSplit() {
		enabled[3] = true;
	}

	public final void enableDouble() {
		enabled[2] = true;
	}

	/**
	 * Phase 12 matches no paint case, so card and chip animations stop being drawn. hasBackOption
	 * lets fire return to the menu once no button choice is pending.
	 */
	public final void setBackAllowed(boolean gameOver) {
		hasBackOption = gameOver;
		phase = 12;
	}

	public final void reset() {
		enabled[2] = false;
		enabled[3] = false;
		showHint = false;
		selected = 0;
		handX = 30;
	}

	/**
	 * Cancels any running task before resetting the counters, so an old task does not keep
	 * stepping the same fields. The new task runs at once and then every 50 ms until an update
	 * method cancels it.
	 */
	private void startTicker() {
		if (ticker != null) {
			ticker.cancel();
		}

		frame = 0;
		step = 0;
		cardIndex = 0;

		ticker = new TimerTask() {
			public final void run() {
				switch (action) {
				case 3:
					updateSplit();
					return;
				case 4:
					updateDouble();
					return;
				case 9:
					updateReveal();
					return;
				case 7:
					updatePlayerCard();
					return;
				case 6:
					updateAnimation();
					return;
				case 10:
					updateLanding();
					return;
				case 11:
					updateInsurance();
					return;
				default:
					// An action with no animation stops the task.
					cancel();
					return;
				}
			}
		};

		GameData.timer.schedule(ticker, 0L, 50L);
	}

	/**
	 * Only actions 7 and 9 start the ticker. Action 0 shows the buttons with no animation, and any
	 * other value just records action and card.
	 */
	public final void startAction(int actionType, Card cardToAnim) {
		action = actionType;
		card = cardToAnim;
		canvas.setActionCommand(true);
		frame = 0;

		switch (actionType) {
		case 0:
			phase = 0;
			showHint = true;
			return;

		case 7:
			phase = 1;
			startTicker();
			return;

		case 9:
			phase = 2;
			startTicker();
			return;

		default:
			return;
		}
	}

	/**
	 * Player 0's bet stack is animated first (phase 5, pick 0), then updateAnimation deals
	 * cards[0] to cards[3], so cards needs at least four entries.
	 */
	public final void startDeal(Card[] dealCards, int playerBid) {
		cards = dealCards;
		bids[0] = playerBid;
		action = 6;
		picks[0] = 0;
		phase = 5;
		currentPlayer = 0;
		startTicker();
	}

	/**
	 * Both hands get the same bet. The split card slides in before each hand's stack is animated.
	 */
	public final void startSplit(Card card, int dealerBid) {
		this.card = card;
		bids[0] = dealerBid;
		bids[1] = dealerBid;
		action = 3;
		phase = 8;
		startTicker();
	}

	/**
	 * Replaces the current player's bet with value, then animates the stack followed by one more
	 * player card.
	 */
	public final void startDouble(Card buttonCard, int value) {
		card = buttonCard;
		bids[currentPlayer] = value;
		action = 4;
		phase = 5;
		startTicker();
	}

	/**
	 * Stores the caller's arrays by reference, so later writes to picks or bids here go into them.
	 * A pick of -1 means that player has no stack. With both at -1 the round ends at once without
	 * a task; otherwise the first player with a stack is animated first.
	 */
	public final void startPayout(int[] picks, int[] bids) {
		this.picks = picks;
		this.bids = bids;
		action = 10;
		phase = 5;
		currentPlayer = 0;
		if (picks[0] == -1 && picks[1] == -1) {
			finished = true;
			phase = 12;
			showHint = false;
		} else {
			if (picks[currentPlayer] == -1) {
				currentPlayer = 1;
			}

			showHint = false;
			targetX = targetPositions[currentPlayer][picks[currentPlayer]][0];
			targetY = targetPositions[currentPlayer][picks[currentPlayer]][1];
			startTicker();
		}
	}

	public final void startInsurance(int endValue) {
		bids[0] = endValue;
		action = 11;
		phase = 5;
		showHint = false;
		startTicker();
	}

	/**
	 * Outside button selection only FIRE (game action 8) matters. A finished round resets the
	 * table; otherwise fire goes back to the menu if allowed.
	 */
	public final void handleKey(int keyCode) {
		if (action == 0) {
			moveSelection(keyCode);
		} else {
			if (keyCode == 8) {
				if (finished) {
					controller.resetTable();
				} else if (hasBackOption) {
					controller.returnToMenu();
				}
			}
		}
	}

	public final void keyReleased(int keyCode) {
	}

	/**
	 * Key values are MIDP game actions. UP (1) and DOWN (6) step backward and forward through
	 * enabled buttons with wrap-around, LEFT (2) and RIGHT (5) jump to the other column, and FIRE
	 * (8) sends the chosen button to the engine. This class only ever sets buttons 2 and 3 to
	 * false, so the loops end.
	 */
	private void moveSelection(int keyCode) {
		switch (keyCode) {
		case 1:
			do {
				selected--;
				if (selected < 0) {
					selected = 3;
				}
			} while (!enabled[selected]);

			canvas.repaint();
			return;

		case 2:
		case 5: {
			int current = selected;
			// Moves to the same row in the other column, e.g. 1 gives 3. If that is off, 5 -
			// opposite picks the other row, so 1 falls back to 2. From 2 or 3 the opposite is 0 or
			// 1, which stay enabled, so the diagonal is not used there.
			int opposite = (current + 2) % 4;
			if (enabled[opposite]) {
				selected = opposite;
				canvas.repaint();
				return;
			}

			int diag = 5 - opposite;
			if (enabled[diag]) {
				selected = diag;
				canvas.repaint();
				return;
			}
			break;
		}

		case 6:
			do {
				selected++;
				if (selected == 4) {
					selected = 0;
				}
			} while (!enabled[selected]);

			canvas.repaint();
			return;

		case 8:
			switch (selected) {
			case 0:
				controller.drawCard();
				break;
			case 1:
				controller.onStand();
				break;
			case 2:
				controller.onDoubleDown();
				break;
			case 3:
				controller.onSplit();
				break;
			}

			// Double and split offers last for one choice only.
			enabled[2] = false;
			enabled[3] = false;
			selected = 0;
		}
	}

	public final void paint(Graphics graphics) {
		controller.paint(graphics);

		if (showHint) {
			drawSlots(graphics);
		}

		switch (phase) {
		case 1:
			drawPlayerCard(graphics);
			break;
		case 2:
			drawHand(graphics);
			break;
		case 8:
			card.draw(graphics, cardLift, 85);
			break;
		case 5:
			drawStacks(graphics);
			break;
		}
	}

	/**
	 * Draws all four labels from strings 16 to 19 in the enabled or greyed colour, then redraws
	 * the selected one on top in the highlight colour. Anchor 17 is TOP|HCENTER.
	 */
	private void drawSlots(Graphics graphics) {
		graphics.setClip(0, 140, GameData.screenWidth, 45);
		graphics.setColor(14083795);
		graphics.setFont(GameData.smallFont);

		for (int i = 3; i >= 0; i--) {
			graphics.setColor(enabled[i] ? 14083795 : 1005312);
			graphics.drawString(GameData.lines[i + 16], xPositions[i], yPositions[i], 17);
		}

		graphics.setColor(16776960);
		graphics.drawString(GameData.lines[selected + 16], xPositions[selected], yPositions[selected], 17);
	}

	/**
	 * The clip shows one frame of the deal sheet at the player's slot, with the sheet shifted by
	 * that frame's offset. While dropping is set, a separate card image is drawn at the drop
	 * point.
	 */
	private void drawPlayerCard(Graphics graphics) {
		graphics.setClip(slotX[currentPlayer], 0, clipWidth, clipHeight);
		graphics.drawImage(ImageAssets.cardSheet, slotX[currentPlayer] - offsetX, 0 - offsetY, 20);
		if (dropping) {
			graphics.setClip(dropX, dropY, 24, 34);
			graphics.drawImage(ImageAssets.cardSheet, dropX - ImageAssets.cardOffset[0], dropY - ImageAssets.cardOffset[1], 20);
		}
	}

	private void drawHand(Graphics graphics) {
		graphics.setClip(handX, handY, 24, 34);
		graphics.drawImage(ImageAssets.cardSheet, handX - ImageAssets.cardOffset[0], handY - ImageAssets.cardOffset[1], 20);
	}

	/**
	 * stackCounts holds a count per chip type. Each chip is drawn 1 px right and 1 px up from the
	 * one before, so three chips from (64,100) land at (64,100), (65,99) and (66,98).
	 */
	private void drawStacks(Graphics graphics) {
		int offset = 0;

		for (int slot = 0; slot < 3; slot++) {
            for (int chip = 0; chip < stackCounts[slot]; chip++) {
                graphics.setClip(targetX + offset, targetY - offset, 12, 12);
				graphics.drawImage(ImageAssets.cardSheet, targetX + offset - ImageAssets.slotCoords[slot][0], targetY - offset - ImageAssets.slotCoords[slot][1], 20);
				offset++;
			}
		}
	}

	/**
	 * Deal order: phase 5 runs updatePick until step 6, then phase 1 deals cards[0] to the player,
	 * phase 2 deals cards[1] to the dealer, then cards[2] and cards[3] the same way. When the
	 * dealer card at index 3 lands, the task stops and onDeal runs.
	 */
	private void updateAnimation() {
		switch (phase) {
		case 1:
			advanceFrame();
			if (frame == 7) {
				phase = 2;
				handY = -12;
				frame = 0;
				// cardIndex only grows here and in phase 2; it reaches 3 before the deal ends.
				cardIndex++;
				card = cards[cardIndex];
			}
			break;
		case 2:
			advanceHand();
			if (frame == 7) {
				if (cardIndex == 3) {
					ticker.cancel();
					ticker = null;
					controller.onDeal();
				} else {
					phase = 1;
					frame = 0;
					cardIndex++;
					card = cards[cardIndex];
				}
			}
			break;
		case 5:
			updatePick();
			if (step == 6) {
				phase = 1;
				frame = 0;
				card = cards[cardIndex];
			}
			break;
		default:
			ticker.cancel();
		}
	}

	/**
	 * Six ticks run frames 0 to 5, the last of which gives the card to the hand; then the turn
	 * ends.
	 */
	private void updatePlayerCard() {
		advanceFrame();
		if (frame == 6) {
			ticker.cancel();
			ticker = null;
			controller.onPlayerTurnEnd();
		}
	}

	private void updateReveal() {
		advanceHand();
		if (frame == 7) {
			ticker.cancel();
			ticker = null;
			controller.onDeal();
		}
	}

	/**
	 * Frames 0 to 5 load the sprite offset and clip size from the deal tables, and later frames
	 * keep the frame 5 values. The falling card appears at frame 3 at (slotX, 40), moves to (slotX
	 * - 15, 65) at frame 4 and is handed to the engine at frame 5.
	 */
	private void advanceFrame() {
		if (frame < 6) {
			offsetX = ImageAssets.dealFrameOffsets[frame][0];
			offsetY = ImageAssets.dealFrameOffsets[frame][1];
			clipWidth = ImageAssets.dealFrameSizes[frame][0];
			clipHeight = ImageAssets.dealFrameSizes[frame][1];
		}

		switch (frame) {
		case 3:
			dropX = slotX[currentPlayer];
			dropY = 40;
			dropping = true;
			break;
		case 4:
			dropX -= 15;
			dropY += 25;
			break;
		case 5:
			dropping = false;
			controller.addCardToHand(card);
			break;
		}

		canvas.repaint();
		frame++;
	}

	/**
	 * Frame 0 resets handY to -12 and falls through, so frames 0 to 5 each add 4 and the card ends
	 * at y 12. Frame 6 hands the card to the dealer, moves handX 12 px right for the next dealer
	 * card, and sets phase 12 to stop drawing it.
	 */
	private void advanceHand() {
		switch (frame) {
		case 0:
			handY = -12;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			handY += 4;
			canvas.repaint();
			break;
		case 6:
			handX += 12;
			controller.addDealerCard(card);
			phase = 12;
			break;
		}

		frame++;
	}

	/**
	 * Step 0 sets the stack start (y 120 for pick 0, 30 for pick 1), the chip counts and slot
	 * currentPlayer*2 + pick. Steps 0 to 3 move the stack 5 px up for pick 0 or down for pick 1,
	 * step 4 hands it to the engine, and later steps only count. Example: player 0 with pick 0
	 * starts at (64,120), reaches (64,100) and is placed in slot 0.
	 */
	private void updatePick() {
		switch (step) {
		case 0:
			targetY = pickY[picks[currentPlayer]];
			GameEngine.toChips(bids[currentPlayer], stackCounts);
			if (picks[currentPlayer] == 0) {
				selectedSlot = currentPlayer << 1;
			} else if (picks[currentPlayer] == 1) {
				selectedSlot = (currentPlayer << 1) + 1;
			} else {
				break;
			}
			targetX = slotPositions[selectedSlot][currentPlayer];
			break;

		case 1:
		case 2:
		case 3:
			break;

		case 4:
			controller.setCardPosition(selectedSlot, stackCounts, targetX, targetY);
			step++;
			return;

		default:
			step++;
			return;
		}

		if (picks[currentPlayer] == 0) {
			targetY -= 5;
		} else if (picks[currentPlayer] == 1) {
			targetY += 5;
		}

		canvas.repaint();
		step++;
	}

	/**
	 * Runs one step per tick. Steps 0 to 5 animate the current player's stack with pick 0. Step 6
	 * switches to player-card drawing and falls into advanceFrame, so steps 6 to 11 run frames 0
	 * to 5 and deal the extra card. Step 12 ends the turn.
	 */
	private void updateDouble() {
		switch (step) {
		case 0:
			picks[currentPlayer] = 0;
			phase = 5;
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			break;
		case 6:
			phase = 1;
			frame = 0;
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
			advanceFrame();
			step++;
			return;
		case 12:
			ticker.cancel();
			ticker = null;
			controller.onPlayerTurnEnd();
			return;
		default:
			ticker.cancel();
			return;
		}

		updatePick();
	}

	/**
	 * Driven by frame. Ticks 0 to 8 slide the split card from x 30 by 10 px each to 120, and tick
	 * 9 adds it. Ticks 10 to 15 and 16 to 21 run updatePick for player 0 and then player 1 with
	 * pick 0, and tick 22 stops and has the engine refresh totals.
	 */
	private void updateSplit() {
		switch (frame) {
		case 0:
			cardLift = 30;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			canvas.repaint();
			cardLift += 10;
			break;
		case 9:
			controller.addSplitCard(card);
			break;
		case 10:
			currentPlayer = 0;
			step = 0;
			picks[0] = 0;
			phase = 5;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			updatePick();
			break;
		case 16:
			currentPlayer = 1;
			step = 0;
			picks[1] = 0;
			phase = 5;
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			updatePick();
			break;
		case 22:
			ticker.cancel();
			ticker = null;
			currentPlayer = 0;
			controller.refreshTotals();
			break;
		default:
			ticker.cancel();
		}

		frame++;
	}

	/**
	 * Frame 0 loads a player's stack at its table position, frames 0 to 5 move it 7 px per tick
	 * (up for pick 0, down otherwise), so (64,100) ends at (64,58), and frame 6 hands it to the
	 * engine. After player 0, frame -1 becomes 0 after the increment; otherwise case 7 stops the
	 * task and marks the round finished.
	 */
	private void updateLanding() {
		switch (frame) {
		case 0:
			if (picks[currentPlayer] == -1) {
				frame = 8;
				break;
			}

			if (picks[currentPlayer] == 0) {
				selectedSlot = currentPlayer << 1;
				controller.clearCardCounts(selectedSlot);
			}

			GameEngine.toChips(bids[currentPlayer], stackCounts);
			targetX = targetPositions[currentPlayer][picks[currentPlayer]][0];
			targetY = targetPositions[currentPlayer][picks[currentPlayer]][1];
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			if (picks[currentPlayer] == 0) {
				targetY -= 7;
			} else {
				targetY += 7;
			}

			canvas.repaint();
			break;
		case 6:
			if (picks[currentPlayer] == 0) {
				selectedSlot = currentPlayer << 1;
			} else if (picks[currentPlayer] == 1) {
				selectedSlot = (currentPlayer << 1) + 1;
			}

			controller.setCardPosition(selectedSlot, stackCounts, targetX, targetY);

			if (currentPlayer == 0) {
				currentPlayer = 1;
				if (picks[currentPlayer] != -1) {
					// Restart the landing for the second player
					frame = -1;
					break;
				}
			}
		case 7:
			ticker.cancel();
			finished = true;
			ticker = null;
			break;
		default:
			ticker.cancel();
		}

		frame++;
	}

	/**
	 * Ticks 0 to 9 raise the bet stack from (100,120) by 5 px each to y 70. Tick 10 hides it with
	 * phase 12, and tick 11 stops and reports the decision to the engine.
	 */
	private void updateInsurance() {
		switch (frame) {
		case 0:
			GameEngine.toChips(bids[0], stackCounts);
			targetX = 100;
			targetY = 120;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			targetY -= 5;
			canvas.repaint();
			break;
		case 10:
			phase = 12;
			canvas.repaint();
			break;
		case 11:
			ticker.cancel();
			ticker = null;
			controller.onDecision(true);
			break;
		default:
			ticker.cancel();
		}

		frame++;
	}

	/**
	 * Cancels without clearing ticker, so restartTicker can tell that an animation was
	 * interrupted.
	 */
	public final void stopTicker() {
		if (ticker != null) {
			ticker.cancel();
		}
	}

	/**
	 * A cancelled TimerTask cannot be scheduled again, so a new task with the same dispatch is
	 * made. frame, step and the other counters are not reset, so the animation continues where it
	 * stopped.
	 */
	public final void restartTicker() {
		if (ticker != null) {
			ticker = new TimerTask() {
				public final void run() {
					switch (action) {
					case 3:
						updateSplit();
						return;
					case 4:
						updateDouble();
						return;
					case 9:
						updateReveal();
						return;
					case 7:
						updatePlayerCard();
						return;
					case 6:
						updateAnimation();
						return;
					case 10:
						updateLanding();
						return;
					case 11:
						updateInsurance();
						return;
					default:
						cancel();
					}
				}
			};
			GameData.timer.schedule(ticker, 0L, 50L);
		}
	}

	/**
	 * Drops the arrays and stops the animation task; the scene is not usable afterwards.
	 */
	public final void release() {
		bids = null;
		picks = null;
		enabled = null;

		if (ticker != null) {
			ticker.cancel();
		}

		ticker = null;
	}
}
