package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameEngine {

    /**
     * X positions of the hand-total text for hand 0 and hand 1, used by paint.
     */
    private final int[] totalX = {30, 140};
    private MainCanvas canvas;
    private GameScene tableScreen;
    private OptionPopup offerScreen;
    private ValuePicker betScreen;
    private Deck deck;
    private PlayerSlots player;
    private Vector dealerCards;
    /**
     * One [one-ace-as-11 total, all-aces-as-1 total] pair per hand, kept by addCardValue; row 1 is
     * only filled after a split.
     */
    private int[][] handTotals;
    private int[] dealerTotals;
    private Card[] openingCards;
    private boolean roundOver;
    private boolean split;
    private boolean doubled;
    public boolean savedGame;
    private boolean gameOver;
    private int activeHand;
    private int[] handStatus;
    private int[] bets;
    /**
     * Four stacks with three group counts each, filled by setCardPosition and drawn by paint as
     * offset 12x12 sprites; the three groups line up with the three amounts toChips produces.
     */
    private int[][] cardCounts;
    private int[][] cardPositions;
    /**
     * Per-hand code passed to startPayout; settleRound writes 1 for a win and 0 for a loss, and
     * leaves -1 on a push.
     */
    private int[] resultCodes;
    private boolean busted;
    /**
     * Five chars fit the longest total text paint writes: two digits, a slash and two digits.
     */
    private char[] textBuffer;

    public GameEngine(MainCanvas canvas) {
        this.canvas = canvas;
        this.openingCards = new Card[4];
        this.handTotals = new int[2][2];
        this.dealerTotals = new int[2];
        this.handStatus = new int[2];
        this.dealerCards = new Vector(2, 5);
        this.bets = new int[2];
        this.cardCounts = new int[4][3];
        this.cardPositions = new int[4][2];
        this.resultCodes = new int[2];
        this.textBuffer = new char[5];
        this.tableScreen = new GameScene(this, canvas);
        this.offerScreen = new OptionPopup(this, canvas);
        this.betScreen = new ValuePicker(this, canvas);
        this.player = new PlayerSlots(1000);
        this.deck = new Deck(6);
    }

    public final void start(boolean restore) {
        if (!restore) {
            // A fresh start overwrites any saved game before setting the 1000 bankroll and a bet
            // of 5.
            saveState(false);
            player.total = 1000;
            betScreen.value = 5;
        } else {
            loadState();
        }
        gameOver = false;
        deck.shuffle();
        // Restoring a bankroll of zero or less opens the game-over table, with back allowed,
        // instead of a new round.
        if (player.total <= 0) {
            gameOver = true;
            saveState(false);
            tableScreen.setBackAllowed(gameOver);
            canvas.scene = tableScreen;
            return;
        } else {
            resetTable();
            return;
        }
    }

    public final void loadState() {
        savedGame = false;
        GameData.ensureRecordStore("blackdeal.dat");
        int[] state;
        // Values are taken only when the record reads and holds exactly three ints; otherwise
        // savedGame stays false and the bankroll and bet keep their current values.
        if (GameData.readRecord("blackdeal.dat", 2) && (state = GameData.readIntArray()) != null && state.length == 3) {
            savedGame = state[0] == 1;
            player.total = state[1];
            betScreen.value = state[2];
        }
    }

    public final void saveState(boolean keepBet) {
        int[] state = new int[3];
        // Only a positive bankroll is stored as resumable; otherwise the flag and bankroll are
        // written as 0. The bet value is written in both cases.
        if (keepBet && player.total > 0) {
            state[0] = 1;
            state[1] = player.total;
        } else {
            state[0] = 0;
            state[1] = 0;
        }
        state[2] = betScreen.value;
        GameData.beginRecordWrite();
        GameData.writeIntArray(state);
        GameData.writeRecord("blackdeal.dat", 2);
    }

    public final void setCardPosition(int handIndex, int[] counts, int x, int y) {
        for (int i = 0; i < 3; i++) {
            // Copies exactly three counts, so counts needs at least three entries; handIndex picks
            // one of the four stacks.
            cardCounts[handIndex][i] = counts[i];
        }
        cardPositions[handIndex][0] = x;
        cardPositions[handIndex][1] = y;
    }

    public final void resetTable() {
        activeHand = 0;
        player.reset();
        tableScreen.reset();
        for (int i = 0; i < 2; i++) {
            handTotals[i][0] = 0;
            handTotals[i][1] = 0;
            handStatus[i] = -1;
            bets[i] = 0;
            resultCodes[i] = -1;
        }
        for (int i = 0; i < 4; i++) {
            clearCardCounts(i);
        }
        dealerCards.removeAllElements();
        dealerTotals[0] = 0;
        dealerTotals[1] = 0;
        tableScreen.finished = false;
        tableScreen.setBackAllowed(false);
        split = false;
        doubled = false;
        busted = false;
        roundOver = false;
        // Exactly zero ends the game; otherwise the bet screen's maximum is the whole bankroll, so
        // a stake cannot exceed it.
        if (player.total == 0) {
            gameOver = true;
            for (int i = 0; i < 3; i++) {
                clearCardCounts(i);
            }
            tableScreen.setBackAllowed(gameOver);
            canvas.scene = tableScreen;
        } else {
            canvas.scene = betScreen;
            canvas.setActionCommand(true);
            canvas.setPrimaryCommand(true);
            betScreen.setMaxValue(player.total);
        }
        canvas.repaint();
    }

    public final void drawCard() {
        Card next = deck.draw();
        // The card is drawn now and passed to the table scene with action code 7; the hand's
        // totals change only when addCardToHand receives it.
        tableScreen.startAction(7, next);
    }

    public final void onStand() {
        // Clearing the all-aces-as-1 total makes paint show one final number for the standing
        // hand.
        handTotals[activeHand][1] = 0;
        // Standing on the first split hand moves play to hand 1 and deals it a card; any other
        // stand hands over to the dealer.
        if (split && activeHand == 0) {
            activeHand = 1;
            tableScreen.currentPlayer = activeHand;
            drawCard();
        } else {
            finishRound();
        }
    }

    public final void onSplit() {
        split = true;
        // The last card of hand 0 becomes hand 1's first card; hand 0's totals and stack are
        // zeroed so they can be rebuilt from its remaining card.
        Card card = player.peekLast(0);
        player.removeSecond();
        handTotals[0][0] = 0;
        handTotals[0][1] = 0;
        clearCardCounts(activeHand);
        tableScreen.startSplit(card, player.getValue(0));
    }

    public final void onDoubleDown() {
        // A double takes exactly one card; the doubled flag makes onPlayerTurnEnd end the hand
        // once that card lands.
        player.doubleValue(activeHand);
        doubled = true;
        Card next = deck.draw();
        tableScreen.startDouble(next, player.getValue(activeHand));
    }

    public final void dealOpeningCards(int chipCount) {
        canvas.setPrimaryCommand(false);
        canvas.setActionCommand(false);
        canvas.scene = tableScreen;
        // Records the stake for activeHand, which resetTable set to 0, then draws four cards into
        // openingCards and passes them to the table scene with the stake.
        player.assign(activeHand, chipCount);
        for (int i = 0; i < 4; i++) {
            openingCards[i] = deck.draw();
        }
        tableScreen.startDeal(openingCards, chipCount);
    }

    public final void returnToMenu() {
        canvas.setPrimaryCommand(true);
        canvas.switchScene(0);
    }

    public final void onPlayerTurnEnd() {
        canvas.repaint();
        // A busted hand is marked lost at once; without a split the payout starts straight away
        // and the dealer never draws.
        if (busted) {
            handStatus[activeHand] = 1;
            resultCodes[activeHand] = 0;
            doubled = false;
            if (!split) {
                bets[0] = player.getValue(0);
                bets[1] = player.getValue(1);
                tableScreen.startPayout(resultCodes, bets);
                canvas.repaint();
                return;
            } else if (activeHand == 0) {
                activeHand = 1;
                tableScreen.currentPlayer = activeHand;
                drawCard();
                return;
            } else if (handTotals[0][0] >= 22) {
                bets[0] = player.getValue(0);
                bets[1] = player.getValue(1);
                tableScreen.startPayout(resultCodes, bets);
                canvas.repaint();
                return;
            } else {
                finishRound();
                return;
            }
        } else if (doubled) {
            doubled = false;
            if (!split) {
                finishRound();
                return;
            } else if (activeHand == 0) {
                activeHand = 1;
                tableScreen.currentPlayer = activeHand;
                drawCard();
                return;
            } else {
                finishRound();
                return;
            }
        } else if (split && player.peekFirst(0).points == 1) {
            if (activeHand == 0) {
                activeHand = 1;
                tableScreen.currentPlayer = activeHand;
                drawCard();
                return;
            }
            finishRound();
            return;
        } else {
            // The action prompt reopens only for a hand with more than two cards, or a split hand
            // that just got its second card; an unsplit opening pair gets its prompt from onDeal
            // instead.
            if (split && player.cardCount(activeHand) == 2 || player.cardCount(activeHand) > 2) {
                canvas.scene = tableScreen;
                tableScreen.startAction(0, null);
                canvas.repaint();
            }
            return;
        }
    }

    /**
     * Called after each card goes to dealerCards, whose values feed dealerTotals. Exactly two
     * means the opening deal just finished.
     */
    public final void onDeal() {
        if (dealerCards.size() == 2) {
            if (isInsuranceAvailable()) {
                canvas.scene = offerScreen;
                offerScreen.resetSelection();
                canvas.repaint();
                return;
            } else if (!tryImmediateResolve(false)) {
                // Split needs two cards of equal points and a bankroll covering a second stake.
                if (player.peekFirst(activeHand).points == player.peekLast(activeHand).points && player.total >= player.getValue(activeHand)) {
                    tableScreen.enableSplit();
                }
                tableScreen.startAction(0, null);
                canvas.repaint();
                return;
            } else {
                return;
            }
        }
        // After the opening deal the dealer keeps drawing below 17; since dealerTotals[0] counts
        // an ace as 11, an ace and a six (17) stands.
        if (dealerTotals[0] < 17) {
            Card next = deck.draw();
            tableScreen.startAction(9, next);
        } else {
            settleRound();
            canvas.repaint();
        }
    }

    private void checkOffer() {
        // Double is offered only on two cards, when the bankroll covers another stake and either
        // total is 8 to 12; an ace and a 7 gives [18, 8] and qualifies through the all-aces-as-1
        // total.
        if (player.cardCount(activeHand) == 2 && player.total >= player.getValue(activeHand) && (handTotals[activeHand][0] >= 8 && handTotals[activeHand][0] <= 12 || handTotals[activeHand][1] >= 8 && handTotals[activeHand][1] <= 12)) {
            tableScreen.enableDouble();
        }
    }

    private boolean isInsuranceAvailable() {
        // Insurance needs the dealer's first card to be an ace and the bankroll to cover half the
        // stake, rounded down: a stake of 15 needs 7.
        if (((Card) dealerCards.elementAt(0)).points == 1) {
            int half = player.getValue(activeHand) >> 1;
            if (player.total >= half) {
                return true;
            }
        }
        return false;
    }

    public final void onInsuranceChoice(boolean accepted) {
        canvas.scene = tableScreen;
        canvas.repaint();
        // Accepting starts the insurance step on the table scene with half the stake; declining
        // goes straight to onDecision(false).
        if (accepted) {
            tableScreen.startInsurance(player.getValue(activeHand) >> 1);
        } else {
            onDecision(accepted);
        }
    }

    public final void onDecision(boolean insurance) {
        if (insurance) {
            // Insurance costs half the stake. If both sides hold 21, twice the stake plus half
            // comes back: stake 10 costs 5 and returns 25, and the round ends as a push without
            // tryImmediateResolve.
            player.deduct(player.getValue(activeHand) >> 1);
            if (dealerTotals[0] == 21 && handTotals[activeHand][0] == 21) {
                player.refund((player.getValue(activeHand) << 1) + (player.getValue(activeHand) >> 1));
                handTotals[0][1] = 0;
                roundOver = true;
                tableScreen.finished = true;
                handStatus[activeHand] = 2;
                canvas.repaint();
                return;
            }
        }
        if (tryImmediateResolve(insurance)) {
            return;
        }
        // Same split rule as in onDeal, checked once the insurance question is settled.
        if (player.peekFirst(activeHand).points == player.peekLast(activeHand).points && player.total >= player.getValue(activeHand)) {
            tableScreen.enableSplit();
        }
        tableScreen.startAction(0, null);
        canvas.repaint();
    }

    private void finishRound() {
        roundOver = true;
        // Both all-aces-as-1 totals are hidden so paint shows each hand's final total while the
        // dealer plays.
        handTotals[0][1] = 0;
        handTotals[1][1] = 0;
        canvas.scene = tableScreen;
        // The dealer draws below 17; onDeal repeats the same check for later dealer cards, so
        // settleRound runs once the dealer reaches 17 or more.
        if (dealerTotals[0] < 17) {
            Card next = deck.draw();
            tableScreen.startAction(9, next);
        } else {
            settleRound();
            canvas.repaint();
        }
    }

    private void settleRound() {
        // Settles one hand, or two after a split; only handTotals[i][0] is compared.
        int count = 1;
        if (split) {
            count = 2;
        }
        resultCodes[0] = -1;
        resultCodes[1] = -1;
        for (int i = 0; i < count; i++) {
            int result;
            // A player total of 21 or less wins against a dealer over 21 or a lower dealer total,
            // pushes on a tie and loses otherwise; a player total over 21 always loses.
            if (handTotals[i][0] <= 21) {
                if (dealerTotals[0] > 21) {
                    result = 0;
                } else if (handTotals[i][0] > dealerTotals[0]) {
                    result = 0;
                } else if (handTotals[i][0] == dealerTotals[0]) {
                    result = 2;
                } else {
                    result = 1;
                }
            } else {
                result = 1;
            }
            if (result == 0) {
                GameData.restartMusic();
                GameData.vibrate();
                handStatus[i] = 0;
                bets[i] = player.getValue(i);
                // A win refunds twice the stake: stake 10 returns 20, and bets shows 10.
                player.refund(bets[i] << 1);
                resultCodes[i] = 1;
            } else if (result == 1) {
                handStatus[i] = 1;
                resultCodes[i] = 0;
                bets[i] = player.getValue(i);
            } else {
                handStatus[i] = 2;
                // A push returns just the stake and leaves resultCodes at -1.
                player.refund(player.getValue(i));
            }
        }
        tableScreen.startPayout(resultCodes, bets);
    }

    private boolean tryImmediateResolve(boolean insured) {
        // Only hand 0 is checked, since this runs from onDeal and onDecision right after the
        // opening deal; both at 21 is a push that returns the stake.
        if (handTotals[0][0] == 21 && dealerTotals[0] == 21) {
            handTotals[0][1] = 0;
            handStatus[0] = 2;
            player.refund(player.getValue(0));
            roundOver = true;
            tableScreen.finished = true;
            canvas.repaint();
            return true;
        } else if (handTotals[0][0] == 21) {
            resultCodes[0] = 1;
            resultCodes[1] = -1;
            handStatus[0] = 3;
            int bet = player.getValue(0);
            // A natural pays 3:2, with the half rounded down: stake 10 gives bets[0] = 15 and a
            // refund of 25, and stake 5 gives 7 and 12.
            bets[0] = bet + (bet >> 1);
            int payout = bet + bets[0];
            player.refund(payout);
            handTotals[0][1] = 0;
            roundOver = true;
            tableScreen.startPayout(resultCodes, bets);
            GameData.restartMusic();
            GameData.vibrate();
            return true;
        } else if (dealerTotals[0] == 21) {
            handTotals[0][1] = 0;
            handStatus[0] = 1;
            roundOver = true;
            // When insured, the insurance and its 2:1 win come back as the bet plus half, so no
            // loss is shown.
            if (insured) {
                resultCodes[0] = -1;
                player.refund(player.getValue(0) + (player.getValue(0) >> 1));
                tableScreen.finished = true;
                canvas.repaint();
                return true;
            }
            resultCodes[0] = 0;
            resultCodes[1] = -1;
            bets[0] = player.getValue(0);
            tableScreen.startPayout(resultCodes, bets);
            return true;
        } else {
            return false;
        }
    }

    public final void refreshTotals() {
        // Each hand's first card is added on top of the stored totals, so these must be zero
        // beforehand, as onSplit and resetTable leave them; then the active hand draws.
        addCardValue(handTotals[1], player.peekFirst(1));
        addCardValue(handTotals[0], player.peekFirst(0));
        drawCard();
    }

    public final void pauseAnimation() {
        tableScreen.stopTicker();
    }

    public final void resumeAnimation() {
        tableScreen.restartTicker();
    }

    // splits an amount into chips of 100, 25 and 5, rounding the last count up
    public static void toChips(int amount, int[] chips) {
        // Example: 137 gives 1 hundred and 1 twenty-five with 12 left; 12 / 5 is 2 fives, rounded
        // up to 3.
        chips[0] = amount / 100;
        chips[1] = (amount - chips[0] * 100) / 25;
        int remainder = amount - chips[0] * 100 - chips[1] * 25;
        chips[2] = remainder / 5;
        if (remainder % 5 != 0) {
            chips[2]++;
        }
    }

    public final void clearCardCounts(int handIndex) {
        for (int i = 0; i < 3; i++) {
            cardCounts[handIndex][i] = 0;
        }
    }

    public final int getMoney() {
        return player.total;
    }

    private static int writeNumber(int number, char[] buffer, int pos) {
        // Writes one or two digits and returns the next free index; 17 writes '1', '7' and returns
        // pos + 2. It handles 0 to 99.
        if (number > 9) {
            buffer[pos++] = (char) ('0' + number / 10);
        }
        buffer[pos++] = (char) ('0' + number % 10);
        return pos;
    }

    public final void release() {
        betScreen = null;
        player.release();
        player = null;
        deck.release();
        deck = null;
        tableScreen.release();
        tableScreen = null;
        openingCards = null;
        handTotals = null;
        dealerTotals = null;
        handStatus = null;
        dealerCards = null;
        bets = null;
        cardCounts = null;
        cardPositions = null;
        resultCodes = null;
    }

    public final void addCardToHand(Card card) {
        player.add(activeHand, card);
        // busted is set when either total passes 21; at 21 or more only the main total is kept for
        // display.
        busted = addCardValue(handTotals[activeHand], card);
        if (handTotals[activeHand][0] >= 21) {
            handTotals[activeHand][1] = 0;
        }
        // Runs after every card, but checkOffer only offers a double on exactly two cards.
        checkOffer();
    }

    public final void addSplitCard(Card card) {
        // Hand 1 gets the card without any change to handTotals.
        player.add(1, card);
    }

    public final void addDealerCard(Card card) {
        dealerCards.addElement(card);
        // The bust result is ignored for the dealer; onDeal and settleRound read dealerTotals[0]
        // directly.
        addCardValue(dealerTotals, card);
    }

    // hand[0] counts one ace as 11, hand[1] is the all-aces-as-1 total (0 if there is none);
    // returns true when the hand is over 21
    private static boolean addCardValue(int[] hand, Card card) {
        // Trace of ace, 6, 9: the ace makes [11, 1], the 6 makes [17, 7], and the 9 makes [26,
        // 16], which drops to [16, 0] because 26 is over 21; the result is false. A second ace
        // only raises hand[1], so two aces give [12, 2].
        int points = card.points;
        hand[0] += points;
        if (points == 1) {
            if (hand[1] > 0) {
                hand[1] = hand[1] + 1;
            } else {
                hand[0] += 10;
                hand[1] = hand[0] - 10;
            }
            if (hand[0] > 21) {
                hand[0] = hand[1];
                hand[1] = 0;
            }
        } else if (hand[1] != 0) {
            hand[1] = hand[1] + points;
        }
        if (hand[0] > 21 && hand[1] > 0) {
            hand[0] = hand[1];
            hand[1] = 0;
        }
        if (hand[1] < 22 && hand[0] < 22) {
            return false;
        }
        return true;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(ImageAssets.backgroundImage, 0, 0, 20);
        Card card;
        // Only the first and last card of each hand are drawn, overlapping, so middle cards of
        // longer hands are not shown.
        if ((card = player.peekFirst(0)) != null) {
            card.draw(g, 20, 80);
        }
        if ((card = player.peekLast(0)) != null) {
            card.draw(g, 32, 70);
        }
        if ((card = player.peekFirst(1)) != null) {
            card.draw(g, 132, 80);
        }
        if ((card = player.peekLast(1)) != null) {
            card.draw(g, 120, 70);
        }
        g.setFont(GameData.smallFont);
        g.setColor(16776960);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        for (int i = 0; i < 2; i++) {
            int len = 0;
            if (player.cardCount(i) >= 2) {
                int drawn = 0;
                // The text reads all-aces-as-1 total, a slash, then the main total, such as "7/17"
                // for an ace and a 6, or just "17" once the smaller total is cleared.
                if (handTotals[i][1] > 0 && handTotals[i][1] < 22) {
                    len = writeNumber(handTotals[i][1], textBuffer, 0);
                    textBuffer[len++] = '/';
                    drawn = 1;
                }
                if (handTotals[i][0] != 0) {
                    len = writeNumber(handTotals[i][0], textBuffer, len);
                    drawn = 1;
                }
                if (drawn != 0) {
                    g.drawChars(textBuffer, 0, len, totalX[i], 120, 20);
                }
            }
        }
        if (dealerCards.size() > 0) {
            // The dealer's full hand and total show only once roundOver is set; before that only
            // the first card shows, and a 24x34 region of the card sheet covers the second.
            if (roundOver) {
                for (int i = 0; i < dealerCards.size(); i++) {
                    ((Card) dealerCards.elementAt(i)).draw(g, 22 + i * 8, 12);
                }
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                int dealerLen = writeNumber(dealerTotals[0], textBuffer, 0);
                g.drawChars(textBuffer, 0, dealerLen, 6, 20, 20);
            } else {
                if ((card = (Card) dealerCards.elementAt(0)) != null) {
                    card.draw(g, 22, 12);
                }
                if (dealerCards.size() == 2) {
                    g.setClip(33, 8, 24, 34);
                    g.drawImage(ImageAssets.cardSheet, 33 - ImageAssets.cardOffset[0], 8 - ImageAssets.cardOffset[1], 20);
                }
            }
        }
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (gameOver) {
            g.setColor(16776960);
            g.drawString(GameData.lines[24], GameData.screenWidth >> 1, 152, 17);
        }
        if (!split) {
            if (handStatus[0] != -1) {
                g.setColor(16776960);
                // With one hand, its outcome line is centred; after a split, both lines wait until
                // both hands have a status and then sit left and right.
                g.drawString(GameData.lines[handStatus[0] + 20], GameData.screenWidth >> 1, 152, 17);
            }
        } else if (handStatus[0] != -1 && handStatus[1] != -1) {
            g.setColor(16776960);
            g.drawString(GameData.lines[handStatus[0] + 20], 10, 145, 20);
            g.drawString(GameData.lines[handStatus[1] + 20], GameData.screenWidth - 10, 161, 24);
        }

        // Each stack draws its groups in order, each sprite one pixel right and up from the one
        // before, starting at the position given to setCardPosition.
        for (int stack = 0; stack < 4; stack++) {
            int offset = 0;
            for (int group = 0; group < 3; group++) {
                for (int count = 0; count < cardCounts[stack][group]; count++) {
                    g.setClip(cardPositions[stack][0] + offset, cardPositions[stack][1] - offset, 12, 12);
                    g.drawImage(ImageAssets.cardSheet, (cardPositions[stack][0] + offset) - ImageAssets.slotCoords[group][0], (cardPositions[stack][1] - offset) - ImageAssets.slotCoords[group][1], 20);
                    offset++;
                }
            }
        }
    }
}
