/*
 * Abstract base for the game's screens. It keeps the title, wrapped body lines, images shared by
 * all screens, soft-key labels with their draw styles, and a selection and scroll position for
 * subclasses. Subclasses supply init, update, handleKey, paint and release, and call drawSoftKeys
 * and drawTitle from their own painting. changeScreen stores a key code in keyCode, which
 * handleKey then reads, and passes any nonzero code to the canvas's mapKey.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseScreen {
	
	/**
	 * Last key code stored by changeScreen; MenuScreen.handleKey reads it and may rewrite it.
	 */
	public int keyCode;	
		
	protected byte[] titleText;
	protected byte[][] bodyLines = null;
	protected byte[] bodyText = null;
	
	/**
	 * Static, so each image is loaded once and shared by every screen; bgImage also backs the
	 * kind-0 soft keys.
	 */
	protected static Image bgImage = null;
	protected static Image statueImage = null;
	protected static Image symbolImage = null;
	protected static Image spareImage = null;
	protected static Image gradientImage = null;
	
	protected byte[] leftLabel = null;
	protected byte[] rightLabel = null;
	
	/**
	 * Soft-key styles 0, 1 or 2, chosen in drawSoftKeys; any other value draws no label.
	 */
	private int leftKind, rightKind;
	
	/**
	 * Numbers drawn beside kind-2 labels, replaced by 25 when getLabelStyle returns 1.
	 */
	protected byte rightLabelSize = 30;
	protected byte leftLabelSize = 30;
		
	protected int selection = 0;
	protected int scroll = 0;
	
	private boolean paused = false;
			
	// -----------------------------------------------------------------------

	final void setBodyLines(byte[] text, int fillWidth) {
	
		this.bodyLines = GameScreens.wrapText(text, fillWidth, (byte)4);

	}

	// -----------------------------------------------------------------------
	
	final void drawTitle(Graphics g) {
		
		if(titleText != null)
			GameScreens.drawText(g, titleText, 66, 7, 17);
		
	}
	
	
	protected abstract void update() throws Exception;
	
	// -----------------------------------------------------------------------

	protected int getLabelStyle() {
		
		return 0;
	}
	
	BaseScreen() {}
	
	// -----------------------------------------------------------------------
		
	protected final void drawSoftKeys(Graphics g) {
		final int softY = 169;

		// The clip is set to the full 132x176 area first, because the caller may have left a
		// smaller one.
		g.setClip(0, 0, 132, 176);
		g.setColor(0x000000);

		if(leftLabel != null) {
			
			// Kind 0 sits six pixels higher, at 163, than kinds 1 and 2, which sit at 169.
			int y2 = (leftKind == 0) ? softY - 6 : softY; 
			
			switch(leftKind) {
			case 1:
				g.setColor(0x000000);
				// The box starts at x -4, so its left rounded edge falls off screen; the gold
				// outline is one pixel above the black fill.
				g.fillRoundRect(-4, y2 - 3, 48, 14, 7, 7);
				g.setColor(0xDEB64A);
				g.drawRoundRect(-4, y2 - 4, 48, 14, 7, 7);
				
				GameScreens.setFontMode((byte)1);
				GameScreens.drawText(g, leftLabel, 21, y2, 17);
				break;
			
			case 2:
				g.setColor(0x000000);
				g.fillRoundRect(-4, y2 - 3, 48, 14, 7, 7);
				g.setColor(0xDEB64A);
				g.drawRoundRect(-4, y2 - 4, 48, 14, 7, 7);
				
				GameScreens.setFontMode((byte)2);
				byte number = leftLabelSize;
				if(getLabelStyle() == 1)
					number = 25;
				
				final byte[] nb = GameScreens.encodeNumber(number);
				// The number, the label and a 3-pixel gap are centred in a 45-pixel band. With a
				// number width of 10 and a label width of 20, total is 33 and x2 is 6, so the
				// label starts at 6 and the number at 29. A total over 45 gives a negative x2.
				final int total = GameScreens.measureText(nb) + GameScreens.measureText(leftLabel) + 3;
				final int shift = 45 - total;
				final int x2 = shift >> 1;				
				
				GameScreens.drawText(g, nb, x2 + total - GameScreens.measureText(nb), y2, 20);
				
				GameScreens.setFontMode((byte)1);
				GameScreens.drawText(g, leftLabel, x2, y2, 20);				
				
				break;
			
			case 0:
				g.fillRect(4, softY - 9, 33, 13);
				// The clip limits the frame image to a 17x15 strip beside the black box.
				g.setClip(36, softY - 10, 17, 15);
				g.drawImage(BaseScreen.bgImage, 19, 92, Graphics.TOP | Graphics.LEFT);

				GameScreens.setFontMode((byte)5);
				GameScreens.drawText(g, leftLabel, 26, y2, 17);
				break;
			}
		
		}
				
		// Case 0 narrows the clip, so it must be reset here or the right key would be cut to the
		// left strip.
		g.setClip(0, 0, 132, 176);	// преинициализировать Clip
		
		// правая кнопка
		if(rightLabel != null) {
						
			// в зависимости от того, какого типа выржатие, вычисляем точку Y
			int y = (rightKind == 0) ? softY - 6 : softY; 
			
			switch(rightKind) {
			case 1:
				
				// очистка области под мягкие кнопки
				g.setColor(0x000000);
				g.fillRoundRect(88, y - 3, 48, 14, 7, 7);
				g.setColor(0xDEB64A);
				g.drawRoundRect(87, y - 4, 48, 14, 7, 7);
				
				GameScreens.setFontMode((byte)1);
				GameScreens.drawText(g, rightLabel, 110, y, 17);

				break;
			
			case 2:
				
				// очистка области под мягкие кнопки
				g.setColor(0x000000);
				g.fillRoundRect(88, y - 3, 48, 14, 7, 7);
				g.setColor(0xDEB64A);
				g.drawRoundRect(87, y - 4, 48, 14, 7, 7);
								
				GameScreens.setFontMode((byte)2);
								
				byte number = rightLabelSize;
				if(getLabelStyle() == 1)
					number = 25;
				
				final byte[] nb = GameScreens.encodeNumber(number);
				final int total = GameScreens.measureText(nb) + GameScreens.measureText(rightLabel) + 3;
				final int shift = 45 - total;
				// The same centring as the left key, moved 88 pixels to the right.
				final int x = (shift >> 1) + 88;
				
				GameScreens.drawText(g, nb, x + total - GameScreens.measureText(nb), y, 20);
				
				GameScreens.setFontMode((byte)1);
				GameScreens.drawText(g, rightLabel, x, y, 20);				
				
				break;
				
			case 0:								
				
				// очистка области под мягкие кнопки
				g.setColor(0x000000);
				g.fillRect(95, softY - 9, 33, 13);
				
				g.setClip(79, softY - 10, 17, 15);
				
				g.drawImage(BaseScreen.bgImage, 79, 92, Graphics.TOP | Graphics.LEFT);
				
				GameScreens.setFontMode((byte)5);
				GameScreens.drawText(g, rightLabel, 106, y, 17);
				
				break;
			}

		}
		
	}
	
	/**
	 * Index -1 gives no label; any other index selects an entry of GameScreens.textStrings.
	 */
	protected final boolean setSoftKeys(int leftTextIdx, int leftType, int rightTextIdx, int rightType) {
		
		return setSoftKeyLabels((leftTextIdx == -1) ? null : GameScreens.textStrings[leftTextIdx], leftType, 
				(rightTextIdx == -1) ? null : GameScreens.textStrings[rightTextIdx], rightType);
		
	}
		
	protected final boolean setSoftKeyLabels(byte[] leftLabel, int leftType, byte[] rightLabel, int rightType) {
		
		// Labels are compared by reference, so an equal copy counts as a change; returns true only
		// when a label or a kind changed.
		if(this.leftLabel == leftLabel && leftKind == leftType && this.rightLabel == rightLabel && rightKind == rightType)
			return false;
		
		this.leftLabel = leftLabel;
		
		leftKind = leftType;
		
		this.rightLabel = rightLabel;
		
		rightKind = rightType;

		return true;
	}
	
	protected final void changeScreen(int keyCode) {

		this.keyCode = keyCode;
		
		// Code 0 is not forwarded, and any exception from mapKey is dropped.
		try {
			if(this.keyCode != 0)
				GameCanvas.instance.mapKey(this.keyCode);
		}
		catch(Exception e) {}
		
	}
	
	
	protected abstract void handleKey();
	protected abstract void paint(Graphics g);
	protected abstract void init() throws Exception;
	protected abstract void release();
		
	protected void onActivityChanged() {}
	
	protected void setPaused(boolean paused) {
		
		// The hook runs before the flag changes, so inside it isPaused still reports the old
		// value.
		onActivityChanged();		
		this.paused = paused;
		
	}
	
	// -----------------------------------------------------------------------
	
	public final boolean isPaused() {
		
		return this.paused;
		
	}
	
}
