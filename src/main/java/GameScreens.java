/*
 * Holds the static text, level-data and drawing helpers that the game's screens share, with no
 * instances. loadLanguage fills levelData once and textStrings per language. Text is then kept as
 * glyph-index bytes (see encodeText), which measureText, wrapText, drawText, drawLines and
 * drawParagraphs lay out. All of those read fontSet, fontVariant, activeFont and lineHeight, and
 * in this class only setFontMode writes them, so a mode must be set before measuring or drawing;
 * helpers such as measureMaxWidth, wrapText and drawItemList leave their own mode behind. Each
 * sprite is cut from a sheet image by clipping to the target rectangle and drawing the whole sheet
 * shifted, with anchor 20 (Graphics.TOP | Graphics.LEFT).
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreens{
	
	//placeholders that replaceBytes fills in: player name, world, stage, amount
	public static byte[]nameToken=new byte[]{0x04,'-'};
	public static byte[]worldToken=new byte[]{0x04,'2'};
	public static byte[]stageToken=new byte[]{0x04,'+'};
	public static byte[]amountToken=new byte[]{0x04,','}; 
	
	/**
	 * Filled by loadLanguage with 156 entries in glyph-index form and read by fixed index
	 * elsewhere, e.g. 0x21 and 0x22 on help page 7.
	 */
	public static byte [][]textStrings=null;//dialog strings

	/**
	 * These are the codes encodeText gives line breaks and spaces; wrapText always ends a line at
	 * hardBreakCode, may break at softBreakCode, and drops the break byte itself.
	 */
	public static int hardBreakCode=0x40, //paragraph
				 softBreakCode=0x43; //word end
				
	/**
	 * Start offset of each level record in levelData, indexed by level id; each record begins with
	 * the flag byte that getLevelGrid and getLevelPairs test. Neighbouring differences give record
	 * sizes, e.g. 12 bytes for id 0 and 37 for id 2.
	 */
	public static final int []levelDataOffsets={0,12,24,61,73,110,147,184,221, //1
													258,295,332,369,406,443,480,517,554, //10
													591,628,665,702,741,780,819,858,897, //19
													936,975,1014,1053,1092,1131,1170,1209,1248, //28
													1287,1326,1365,1404,1443,1482,1521,1533}; //37
													
	/**
	 * 25 ascending thresholds from 0 to 1200.
	 */
	public static final int []rankScores={0,15,40,70,100,150,200,250,300,350,400,450,500,550, //14
															600,650,700,750,800,850,900,950,1000,1100,1200}; 
	
	/**
	 * Byte offsets of consecutive songs inside Songs.dat; eight bounds delimit seven songs, so
	 * readSong takes indices 0 to 6, e.g. song 2 spans 1861 to 2856, 995 bytes.
	 */
	private static int[]songDataOffsets={0,886,1861,2856,3825,4775,5742,6728};
	
	public static byte[]levelData =null;
	
	
	/**
	 * Row 0 serves fontSet 0 and row 1 fontSet 1; each entry is a glyph's x start in the font
	 * image and glyphWidth takes the gap to the next entry. Example: in row 0 glyph 2 starts at 4
	 * and is 9-4=5 pixels wide.
	 */
	static int[][]glyphPositions={{0,1,4,9,14,19,24,25,27,29,34,37,39,42,43,46,49,52,55,58,61,64,67,70,73,76,77,79,82,85,88,92,97,100,103,106,109,112,115,118,121,124,127,130,133,136,139,142,145,148,151,154,157,160,163,166,169,172,175,177,180,182,185,187,190,191,194,198,201,202,208,214,216,220,223,226,229,233,236,239,244,247,250,253,256,259,262,265,268,271,276,280,283,286,289,293,296,299,304,307,310,313,316,319,322,326},								
																
								{0,1,4,9,13,19,24,25,28,31,36,39,41,44,45,48,52,55,58,61,65,68,72,76,80,84,85,88,90,93,96,100,105,109,113,117,121,125,129,133,137,140,144,148,152,157,161,165,169,174,178,182,187,191,196,201,206,209,213,215,218,220,223,225,228,229,232,236,240,241,247,253,255,259,263,267,271,275,279,283,289,293,297,301,305,309,312,315,318,321,326,330,334,338,342,346,350,353,359,363,367,371,375,378,382,387}};
	
	public static final byte[][]titleTexts={{50,36,43,36,34,51,67,43,32,45,38,52,32,38,36},
																{34,39,46,40,55,67,35,36,67,43,32,67,43,32,45,38,52,36},
																{50,36,43,36,57,40,46,45,32,67,43,40,45,38,52,32},
																{50,47,49,32,34,39,36,67,32,52,50,54,77,39,43,36,45},
																{50,36,43,36,34,34,40,46,45,32,49,67,40,35,40,46,44,32}};
	public static final byte[][]labelTexts={{36,45,38,43,40,50,39},{37,49,32,45,80,32,40,50},{40,51,32,43,40,32,45,46},{35,36,52,51,50,34,39},{36,50,47,32,90,46,43}};	
	public static final byte[][]optionTexts={
		{50,36,43,36,34,51},{50,36,43,36,34,51},{50,36,43,36,57}, 
		{32,52,50,54},{36,43,36,38,40,49}};
	
	public static final byte[][]hintTexts={{36,55,40,51},{48,52,40,51,51,36,49},{36,50,34,40},{33,36,36,45,35,36,45},{50,32,43,40,49}};
	
	public static final byte[][]promptTexts={{33,32,34,42},{47,49,36,34},{47,32,36,34,13},{57,52,49,101,34,42},{32,45,51,13}};
	
	public static byte[]separatorSeq={0x10,0x0D,0x0F,0x0D,0x0F};
	public static byte[]footerText={38,39,36,43,47,31,46,33,40,44,46,33,40,13,34,46,44};
	
	public static Image fontImageA, //high
											fontImageB,//small
											activeFont;
											
	/**
	 * Height of one glyph row in the active sheet, and also the vertical step between variants;
	 * setFontMode sets it to 11 or 10.
	 */
	public static int lineHeight=0x0B;
	protected static byte fontSet,
						   fontVariant;
	
	/**
	 * Used by drawItemList: baselineOffset lifts the icon box, marginX puts it right of the count,
	 * and lineSpacingAdjust shrinks the 11-pixel row step to 10.
	 */
	static int baselineOffset=-0x03, 
			   marginX=0x04,
			   lineSpacingAdjust=-0x01;
	
	
	/**
	 * Colour and height pairs that drawScreen paints top-down as a gradient; the heights sum to
	 * 28, so starting at y 19 the stripes end at 47.
	 */
	private static int [][]panelStripes={{0x264367,2},
													 {0x294A73,3},
													 {0x2C517E,9},
													 {0x264367,0x02},
													 {0x233C5C,2},
													 {0x213755,2},
													 {0x1C2D47,3},
													 {0x192639,3},
													 {0x172130,2}};
	
	/**
	 * drawHelp places its sidebar frame two pixels left of this x.
	 */
	public static int sidebarX=103;
	
	
	
	/**
	 * Reads a level record's pair list: a count byte followed by that many two-byte pairs. The
	 * count sits right after the flag byte, or 25 bytes later when the flag is 1 and a packed grid
	 * comes first. Java bytes are signed, so stored values above 127 come back negative.
	 */
	public static int[][] getLevelPairs(int id){
		int[][] result=null;
						int	dataStart=GameScreens.levelDataOffsets[id]+1; 
							
							if(GameScreens.levelData[GameScreens.levelDataOffsets[id]]==1){
								dataStart=GameScreens.levelDataOffsets[id]+26;
							}
							// Example: a record at offset 24 with flag 1 has its count at byte 50;
							// a count of 5 reads pairs from bytes 51-52 through 59-60.
							result=new int[GameScreens.levelData[dataStart]][2];
							
							for(int idx=0;idx<result.length;idx++){
									result[idx][0]=GameScreens.levelData[dataStart+idx*2+1];
									result[idx][1]=GameScreens.levelData[dataStart+idx*2+2];
							}	
				
		return result;
	}
	
	
	
	/**
	 * Unpacks a 10 by 10 grid of 2-bit cells from the 25 bytes after the flag byte, row-major,
	 * four cells per byte from the high bits down. Records whose flag is not 1 return an all-zero
	 * grid.
	 */
	public static int[][] getLevelGrid(int id){
		int [][]field=new int[10][10];
		
				int cellIdx=0,
					 tmp;
	
					if( GameScreens.levelData[GameScreens.levelDataOffsets[id]]==1){
						
						int dataP=GameScreens.levelDataOffsets[id]+1;
			
							for(int i=0;i<25;i++){
								
								tmp=GameScreens.levelData[dataP+i];
								
										for(int k=0;k<4;k++){
											// The mask takes the top two bits of the low byte, and
											// shifting tmp left brings the next pair up; byte 0x1B
											// (00 01 10 11) gives cells 0, 1, 2, 3.
											field[cellIdx/10][cellIdx%10]=(tmp&0xC0)>>6;
											tmp<<=2;
											cellIdx++;
										}
								}
							}
						return field;
	}
	



	/**
	 * Reads a whole classpath resource one byte at a time. A missing resource gives a null stream;
	 * that and any read error are caught and yield null.
	 */
	public static byte[]readResource(String resName){
		
		try{
			byte[] result=null;
			InputStream is=Kernel.instance.getClass().getResourceAsStream(resName);
			
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				
					int c;
					
					while((c=is.read())>=0) baos.write(c);
						
						result=baos.toByteArray();
							
							is.close();
								is=null;
									baos.close();
										baos=null;
											
											System.gc();
											
												return result;
												
							}catch(Exception e){
								return null;
								}
						}
														
	
	
	/**
	 * Loads levels.dat on the first call only, then reads lang<id>.dat: a 16-bit total length, 156
	 * little-endian 16-bit string offsets, and the strings back to back. Errors are swallowed, so
	 * textStrings is left partly filled, or unchanged if reading fails before it is replaced.
	 */
	public static void loadLanguage(int id){
		DataInputStream dis=null;
		try{
			
			if(GameScreens.levelData==null){	
			
					GameScreens.levelData=GameScreens.readResource("/levels.dat");
					
			}
			
			dis=new DataInputStream(Kernel.instance.getClass().getResourceAsStream("/"+"lang"+id+".dat"));
			
					short totalLen=dis.readShort();
					
						textStrings=new byte[156][];
																 
								int[]offsets=new int[textStrings.length];
								
								for(int i=0;i<offsets.length;i++){
										// Low byte first, unlike readShort above, which is
										// big-endian.
										offsets[i]=dis.read()|(dis.read()<<8);
								}
								
								for(int i=0;i<textStrings.length;i++){
								
										// Each string ends where the next starts and the last ends
										// at totalLen minus 312 (12*26); strings are read in
										// sequence without seeking, so the offsets only fix each
										// length.
										int start=offsets[i],
											  end=i<textStrings.length-1 ? offsets[i+1]:totalLen-(12*26);
											  
												textStrings[i]=new byte[end-start];
												
													dis.readFully(textStrings[i]);
												
													}
						
		}catch(Exception e){}
		finally{try{dis.close();}catch(Exception e){}}
	}
	
	/**
	 * Formats the number in decimal and encodes it as text, e.g. 25 becomes glyphs 0x11 and 0x14,
	 * each digit minus 0x21.
	 */
	public static byte[] encodeNumber(long num){
			return encodeText(num+"");
	}
		
	/**
	 * Trims, upper-cases and maps each byte to a glyph index: space becomes softBreakCode, '|' or
	 * line feed becomes hardBreakCode, other bytes below 0x61 lose 0x21 and the rest lose 0x3B.
	 * getBytes uses the platform default encoding, so a non-ASCII character may take several
	 * bytes.
	 */
	public static byte[] encodeText(String text){
		
			byte[] byteText=text.trim().toUpperCase().getBytes();
			
					for(int i=0;i<byteText.length;i++){
					
							byteText[i]=byteText[i]==0x20 ? (byte)softBreakCode : //space char
										byteText[i]==0x7C || byteText[i]==0x0A ? (byte)hardBreakCode : //vertical bar and LF code
										byteText[i]==0x0A && i+1<byteText.length && byteText[i+1]==0x0D ? 
										(byte)hardBreakCode :
										(byte)(byteText[i]<0x61 ? byteText[i]-0x21 : byteText[i]-0x3B);
										}
														
							return byteText;							
	}

	
	
	
	/**
	 * Example: mode 6 gives fontSet 1 (fontImageA, height 11) and variant 2, the third glyph row;
	 * modes 0-3 use fontImageB with height 10.
	 */
	public static void setFontMode(byte fontMode){//font set in the upper bits, glyph row in the lower two bits
		
		GameScreens.fontSet=(byte)(fontMode >>2);
			GameScreens.fontVariant=(byte)(fontMode & 0x03);
													   
						GameScreens.activeFont= fontSet >0? GameScreens.fontImageA
								                                                 				 : GameScreens.fontImageB;
		
				GameScreens.lineHeight= fontSet>0 ? 11 : 10;
							
				}
	

	
	
	/**
	 * Builds a box of cWidth by cHeight at (cx,cy) from bgImage tiles: a 25-pixel left piece,
	 * 17-pixel middle pieces while they fit, and a 17-pixel right piece flush with the right edge,
	 * repeated for the top row, 11-pixel middle rows and the bottom row. type picks source tiles:
	 * 2 takes the top row from 20 pixels higher, 1 or more takes a different right piece, and 1 a
	 * different bottom row.
	 */
	public static void drawFrame(Graphics g,int cx,int cy,int cWidth,int cHeight,int type){
		int x=cx,
				y=cy;
				
					int yOff=type==2 ? 10*2 : 0;
	
			g.setClip(x,y,25,11);
						g.drawImage(BaseScreen.bgImage,x-40,y-yOff-0,20);
				
								
								// Middle pieces stop before a full piece would reach the right
								// edge; at the 21-pixel width drawHelp uses, none are drawn and
								// the right piece at cx+4 overdraws the left one.
								for(x+=25;x+17<cx+cWidth;x+=17){
							g.setClip(x,y,17,11);
						g.drawImage(BaseScreen.bgImage,x-48,y-0-yOff,20);
				}
				
								g.setClip(cx+cWidth-17,y,17,11);
						g.drawImage(BaseScreen.bgImage, type>=1 ? cx+cWidth-17-48 : cx+cWidth-17-56,y-0-yOff,20);
				
								y+=11;
							
								int subH=0;
								
								// Middle rows run while a full 11-pixel row fits above the bottom
								// row, which is drawn at cy+cHeight-11.
								for(;y+11<cy+cHeight;y+=11){
									subH=11;
										
											if(y+subH>cy+cHeight){
														subH=(cy+cHeight)-y;
														}
														
								g.setClip(cx,y,25,subH);
						g.drawImage(BaseScreen.bgImage,cx-40,y-20,20);
				
									for(x=cx+25;x+17<cx+cWidth;x+=17){
										int	wPart=17;
											// A middle piece ending within five pixels of the
											// right edge is narrowed to 12 pixels.
											if(x+wPart+5>cx+cWidth){
													wPart-=5;
													}
							g.setClip(x,y,wPart,subH);
						g.drawImage(BaseScreen.bgImage,x-48,y-20,20);
				
								}
								
									g.setClip(cx+cWidth-17,y,17,subH);
						g.drawImage(BaseScreen.bgImage,type>=1 ? cx+cWidth-17-48 : cx+cWidth-17-56, y-20,20);
				
								}
								
									//start drawing bottom row
									x=cx;
										y=cy+cHeight-11;
										
													yOff=type==1 ? 20 : 9;
																
														g.setClip(x,y,25,11);
											g.drawImage(BaseScreen.bgImage,x-40,y-yOff,20);
									
														for(x+=25;x+17<cx+cWidth;x+=17){
							g.setClip(x,y,17,11);
						g.drawImage(BaseScreen.bgImage,x-48,y-yOff,20);
				
									}
									
												g.setClip(cx+cWidth-17,y,17,11);
						g.drawImage(BaseScreen.bgImage,type>=1 ? cx+cWidth-17-48 : cx+cWidth-17-56,y-yOff,20);

	}
	
	
	
	/**
	 * Draws a column of rows, each a count centred on x (or a small bar when the count is 0 or
	 * less) and an 11-pixel icon from symbolImage. Bit 0x10 of ySpacing selects font mode 0 and
	 * advances y before each row; otherwise mode 2 advances after, so the first row sits at y
	 * itself. Rows step 10 pixels either way.
	 */
	public static void drawItemList(Graphics g,int x,int y,int[][]data,int ySpacing){
		
			int numBoxX=x+marginX,
				  backOffsetY=26;
						   
						 
				if( (ySpacing&0x10)==0x10){
									GameScreens.setFontMode((byte)0 );
											
							for(int i=0;i<data.length;i++){
										
									y+=11+lineSpacingAdjust;//baseline spacing
																						 							 
									if(data[i][1]>0){
						GameScreens.drawText(g,GameScreens.encodeNumber(data[i][1]),x,y,17);
				
							}
														else{//no count, a bar is drawn instead
											
														g.setClip(x-4+1,y,8,5);
											g.drawImage(BaseScreen.bgImage,x-4+1-73,y-backOffsetY,20);
		
													}
								g.setClip(numBoxX,y+baselineOffset,11,11);
						// The icon sheet has 14 icons per row: 0x1C (28) is column 0, row 2.
						g.drawImage(BaseScreen.symbolImage,numBoxX-11*(data[i][0]%14),y+baselineOffset-11*(data[i][0]/14),20);
										}
								}									
										
									else{
				GameScreens.setFontMode((byte)2 );
					
									for(int i=0;i<data.length;i++){
					
										if(data[i][1]>0){
						GameScreens.drawText(g,GameScreens.encodeNumber(data[i][1]),x,y,17);
				
										}
														else{//no count, a bar is drawn instead
											
														g.setClip(x-4+1,y,8,5);
											g.drawImage(BaseScreen.bgImage,x-4+1-73,y-backOffsetY,20);
		
											}
											
								g.setClip(numBoxX,y+baselineOffset,11,11);
						g.drawImage(BaseScreen.symbolImage,numBoxX-11*(data[i][0]%14),y+baselineOffset-11*(data[i][0]/14),20);
				
								
											y+=11+lineSpacingAdjust;//baseline spacing
							
								}
										
						}
																			
								
								}
	
	
	/**
	 * Draws glyph-index text in the current mode with glyph tops 3 pixels above y. alignment uses
	 * Graphics anchor bits: 8 (RIGHT) ends the text at x, otherwise 1 (HCENTER) centres it, and 20
	 * (TOP|LEFT) starts at x. Each glyph is clipped to its width and lineHeight, with the sheet
	 * shifted left by the glyph's start and up by fontVariant rows, and one pixel between glyphs.
	 */
	public static void drawText(Graphics g,byte[]text,int x,int y,int alignment){
		
			int writeX=x;
			
		if((alignment&0x08)==0x08){
		writeX-=measureText(text);
		}
		
		else if((alignment&0x01)==0x01){//align center
		writeX-=measureText(text)>>1;
		}
								
		int charWidth;
			
			for(int i=0;i<text.length;i++){
				
					charWidth=glyphWidth(text[i]);
			g.setClip(writeX,y-3,charWidth,lineHeight);
		g.drawImage(GameScreens.activeFont,writeX-GameScreens.glyphPositions[fontSet][text[i]],y-3-fontVariant*GameScreens.lineHeight,20);
		
			writeX+=charWidth+1;
				}
	}
	
	
	public static byte[] joinBytes(byte[]a,byte[]b,boolean newLine){
		byte[] bDstArray=new byte[a.length+b.length+1];
		
					int i,k;
					
					for(i=0;i<a.length;i++) bDstArray[i]=a[i];
						
								// The joiner is the paragraph code when newLine is set, else the
								// word-end code, so the result is one byte longer than both inputs
								// together.
								bDstArray[i++]= (byte)(newLine ? hardBreakCode:softBreakCode);
						
							for(k=0;k<b.length;k++,i++){
		bDstArray[i]=b[k];
		}
		
	return bDstArray;
	}
	
	
	public static byte[] joinEntries(int firstId,int secondId,boolean newLine){
		return joinBytes(textStrings[firstId],textStrings[secondId],newLine);
	}
	
	
	
		/**
		 * Glyph widths plus one pixel between neighbours in the current fontSet, e.g. widths 3 and
		 * 5 measure 9; empty text measures -1.
		 */
		public static int measureText(byte[]text){
			
					int width=0,
							 measure=0;
							
									for(int i=0;i<text.length;i++){
							width+=GameScreens.glyphWidth(text[i])+1;
					}
					
						measure=width-1;
								return measure;
		}
	
	
	/**
	 * Reads the next entry too, so the glyph index must be below the row's last index.
	 */
	public static int glyphWidth(int glyph){
		return glyphPositions[fontSet][glyph+1]-glyphPositions[fontSet][glyph];
	}
	
	
	
	/**
	 * Steps lineHeight plus ySpacing per line and returns the y for a following line. With
	 * alignment bit 2 (VCENTER) the start rises by (lines/2) steps plus 3, e.g. 4 lines of height
	 * 10 without spacing start 23 above y; horizontal bits pass to drawText.
	 */
	public static int drawLines(Graphics g,byte[][]wrappedLines,int x,int y,int alignment, int ySpacing){
		//general duty function to draw multiline text, possibly centered vertically around param y coord
		
					if((alignment&0x02)==0x02) y-=(GameScreens.lineHeight+ySpacing)*(wrappedLines.length/2)+3;
						
								for(int i=0;i<wrappedLines.length;i++){
											drawText(g,wrappedLines[i],x,y,alignment);
												
								y+=GameScreens.lineHeight+ySpacing;
								}
								
							return y;
	}
	
	
	
	/**
	 * Returns a new array with the first occurrence of searchPhrase replaced, or the input itself
	 * when there is none. The length is the old length minus search plus replacement, e.g. 10
	 * bytes with a 2-byte token and a 5-byte name give 13. Any exception during the work returns
	 * the input unchanged.
	 */
	public static byte[] replaceBytes(byte[]string,byte[] searchPhrase,byte[] replacePhrase){
		
		try{
		int pos=-1;
		boolean matched;
	
			for(int i=0;i<string.length;i++){
					if(string[i]==searchPhrase[0]){
				matched=true;
			
					for(int k=0;k<searchPhrase.length;k++){
							if(searchPhrase[k]!=string[i+k]){
							matched=false;
							break;
							}
					}
					if(matched){
								pos=i;
							break;
						}
				}
	}
	
			if(pos<0) return string;
		
		byte [] outArray=new byte[(string.length-searchPhrase.length)+replacePhrase.length];
			int k=0;
		
						for(int i=0;i<pos;i++) outArray[k++]=string[i];
							for(int i=0;i<replacePhrase.length;i++) outArray[k++]=replacePhrase[i];
								for(int i=0;i<string.length-(pos+searchPhrase.length);i++) outArray[k++]=string[i+pos+searchPhrase.length];
					
					return outArray;
					
		}catch(Exception e){}
		return string;
	}
	
	
	

	/**
	 * Draws ten 14-pixel blocks left to right from bgImage, along the top when zones1and2 is set
	 * and at y 160+vOff when scrollable is set. Style 1 starts at x 0 with vOff 5; any other style
	 * starts at x 4.
	 */
	public static void drawBackdrop(Graphics g,boolean zones1and2,boolean scrollable,int style){

		int spacing=4,
		    seams=4,
			vOff=0;
		
		if(style==1){
					spacing=0;
						seams=0;
					vOff=5;
					}
			
					int cBlockW;
					
		for(int i=0;i<10;i++){
		
				// A block that would pass 132 minus seams is narrowed to end there; with style 1
				// the tenth block, at x 126, is 6 pixels wide.
				cBlockW=spacing+14>132-seams ? (132-seams)-spacing : 14;
		
			if(zones1and2){//top blocks
	   g.setClip(spacing,4,cBlockW,13); 
			g.drawImage(BaseScreen.bgImage,spacing-64,-42,20);
			
				}
					if(scrollable){//bottom blocks
			
						// Positive values clamp to 0, so this only trims: vOff 0 gives 3, clamped
						// to a 13-pixel clip, while vOff 5 gives -2, an 11-pixel clip ending at
						// the screen bottom of 176.
						int stretch=176-(160+vOff+15-2);
						stretch= stretch>0 ?  0:  stretch;
							
								 g.setClip(spacing,160+vOff,cBlockW,13+stretch);
		g.drawImage(BaseScreen.bgImage,spacing-64,160+vOff-46,20);
		
			}
							
					spacing+=14;
		
			}
	}
		
	
	
	/**
	 * Clears the 132 by 176 screen and draws the backdrop; type 4 stops there with style 1. Other
	 * types use style 0, with top blocks only for types 0 and 1, which also get the striped panel,
	 * borders and corner pieces, type 1 adding the statue image. Type 2 frames the footer, and
	 * every type but 4 ends with the footer rectangle.
	 */
	public static void drawScreen(Graphics g,int type){
		
			g.setClip(0,0,132,176);
					g.setColor(0x131A22);
				g.fillRect(0,0,132,176);
						
								if(type==4){
				drawBackdrop(g,type<2,true,1);
				return;
			}
			
				else drawBackdrop(g,type<2,true,0);
					g.setColor(0xDEB64A);
		
					if(type==0 || type==1){
							
						g.setClip(0,0,132,176);
					int y=19;
					
						for(int i=0;i<panelStripes.length;i++){
							
										g.setColor(panelStripes[i][0]);
							g.fillRect(3,y,126,panelStripes[i][1]);
				
								y+=panelStripes[i][1];
				
									}
				
												if(type==1){
							g.drawImage(BaseScreen.statueImage,132-BaseScreen.statueImage.getWidth()-3,19,20);
				
								}
								
							g.setColor(0xDEB64A);
								g.drawRect(0,0,131,175);//frames borders
							g.drawRect(2,2,127,15);//header
						g.drawRect(2,19,127,138);
					g.setClip(2,2,17,15);
			g.drawImage(BaseScreen.bgImage,-38,-29,20);
		
				g.setClip(112,2,17,15);
			g.drawImage(BaseScreen.bgImage,54,-29,20);
		
					
						g.setClip(2,19,21,20);
				g.drawImage(BaseScreen.bgImage,-20,-27,20);
			
		
					g.setClip(109,19,21,20);
			g.drawImage(BaseScreen.bgImage,66,-27,20);
				
								}
		g.setClip(0,0,132,176);
				if(type==2){
			g.drawRect(0,157,131,18);
			}
g.drawRect(2,159,127,14);			
								
	}
	
	
	
	/**
	 * Skips to the song's offset in Songs.dat and reads up to the next one, e.g. idx 1 skips 886
	 * bytes and reads 975. Any failure, including an index outside 0-6, returns null.
	 */
	public static byte[] readSong(int idx){
		byte[] result =null;
		DataInputStream dis=null;
		try{
	dis= new DataInputStream(Kernel.instance.getClass().getResourceAsStream("Songs.dat"));//inside jar
		 result= new byte[songDataOffsets[idx+1]-songDataOffsets[idx]];//song size
		   
				dis.skipBytes(songDataOffsets[idx]);//read from offset
					dis.readFully(result,0,songDataOffsets[idx+1]-songDataOffsets[idx]);//read song bytes
																														
		}catch(Exception e){result=null;}
		finally{try{dis.close();}catch(Exception e){}}
			
				return result;
				
	}
	




		/**
		 * Draws lines first to first+numLines-1, one every 11 pixels from cy; alignment 24
		 * right-aligns and 17 centres each line on cx. A counter rises at each softBreakCode glyph
		 * and at each line's last glyph, across all lines: while it is below firstSectionLinesNum
		 * glyphs use mode 6, afterwards mode 4. With boldOnly each glyph is drawn; otherwise only
		 * while the counter equals firstSectionLinesNum-1, and other glyphs just advance x.
		 */
		public static void drawParagraphs(Graphics g,byte[][]data,int first,int numLines,
				int firstSectionLinesNum,int cx,int cy, boolean boldOnly,int alignment){
			
			byte drawNext,
				nextFontCode;
				
				int wIdx=0,
				cMission=0;
				
				byte[] paragraph;
				
				byte glyph;
				int paragraphLines=0;
										
				GameScreens.setFontMode((byte)5);
				drawNext=0;
				int x=cx;
				
				for(int i=first;i<first+numLines;i++){
			
			cMission=cy+wIdx*11;

					paragraph=data[i];

					// x returns to cx after each line, so alignment shifts do not add up.
					if(alignment==24) x-=measureText(paragraph);
			else if(alignment==17) x-=measureText(paragraph)>>1;

						for(int k=0;k<paragraph.length;k++){
					
							glyph=paragraph[k];
							//set proper mode for current position within whole paragraph
							if(paragraphLines<firstSectionLinesNum && firstSectionLinesNum>0){
								if(paragraphLines==firstSectionLinesNum-1 && !boldOnly) drawNext=1;
								nextFontCode=6;
							}
							else nextFontCode=4;
			
	GameScreens.setFontMode(nextFontCode);

		 paragraphLines = glyph==softBreakCode || k==paragraph.length-1 ? paragraphLines+1: paragraphLines;
			 
				 if(boldOnly || drawNext==1){
			
	  g.setClip(x,cMission-3,glyphWidth(paragraph[k]),lineHeight);
		g.drawImage(activeFont,x-glyphPositions[fontSet][paragraph[k]],cMission-3-fontVariant*lineHeight,20);		
								drawNext=0;
							}		
				
			x+=glyphWidth(paragraph[k])+1;
					}
					wIdx++;
				x=cx;
		}
	}

	
	
	/**
	 * Overlays two 11-pixel icons in one clip at (x,y), indexing a 15-column sheet with the low
	 * byte and then the byte above it. Example: 0x061E draws icon 30 (column 0, row 2), then icon
	 * 6 (column 6, row 0) over it.
	 */
	public static void drawPair(Graphics g,int objPair,int x,int y){
			
		int col1 = (objPair & ~0xFF00)%15,
			row1 = (objPair & ~0xFF00)/15,
			
			col2 = (objPair >> 8)%15, 
			row2 = (objPair >> 8)/15;
			
		g.setClip(x,y,11,11);
		g.drawImage(BaseScreen.symbolImage,x-col1*11,y-row1*11,20);
		
		g.drawImage(BaseScreen.symbolImage,x-col2*11,y-row2*11,20);
	}
	
	
	/**
	 * Sets fontMode, which stays active afterwards, and returns the widest listed entry plus 4
	 * pixels.
	 */
	public static int measureMaxWidth(int[]entries,byte fontMode){
			int maxWidth=0,
					cWidth;
		
			GameScreens.setFontMode(fontMode);
		
			for(int i=0;i<entries.length;i++){
						
	if((cWidth=measureText(textStrings[entries[i]]))>maxWidth) maxWidth=cWidth;
		}
													maxWidth+=4;
														return maxWidth;
	}
	
	
	/**
	 * Draws help pages 0 to 8 over screen type 0: page art first, then a header centred at y 48 in
	 * mode 2 and wrapped body text from (7,58) in mode 1, with an up arrow after page 0 and a down
	 * arrow before page 8. keysColWidth, measured over the key labels, places the icon pairs right
	 * of the labels on pages 7 and 8.
	 */
	public static void drawHelp(Graphics g,int page){

		  g.setColor(0x0);
		  g.setClip(0,0,132,176);
		g.fillRect(0,0,132,176);
		
			drawScreen(g,0);
	
	byte[]sheader=null;
	byte [][]wrappedText=null;
		
	int[]labelIds={42,43,44,45,35,36,37,38,39};
	int keysColWidth=measureMaxWidth(labelIds,(byte)2);
			
		switch(page){

			// drawItemList gets 16, so bit 0x10 selects its pre-advancing, mode 0 layout.
			case 0:case 3:{
				int [][]fragments=new int[][]{{0x1C,0x19},{0x1D,0x1C},{0x1E,0x0D},{0x1F,0x07},{0x20,0x21}};
		int[][]vibrArrows=new int[][]{{0x1C,0x00},{0x1D,0x00},{0x1E,0x00},{0x1F,0x07},{0x20,0x21}};
		
				int [][]data=page==0 ? fragments : vibrArrows;
					int mX=sidebarX-2;
			
			drawFrame(g,mX,0x44,21,66,1);

drawItemList(g,mX+9,0x41,data,16);
			
					break;
			
			}
				
				case 6:{
			  g.setClip(109,0x44,18,0x26);
		g.drawImage(BaseScreen.bgImage,109-92,103-41,20);
		
			  g.setClip(107,106,22,22);
			g.drawImage(BaseScreen.bgImage,107,106-22,20);
	
			break;
					}
				
				
				case 2:{ 	
				g.setClip(97,68,32,5);
			g.setColor(0xDEB64A);
		  
		  g.fillRect(97,68,32,5);//border
			g.setColor(0x0000FF);
				   g.fillRect(98,69,30,3);//back
					break;
		
			}//case
			
						case 4:{
			  g.setClip(107,68,22,22);
	g.drawImage(BaseScreen.bgImage,107,68,20);
			  g.setClip(107,90,22,10);//rounded box with counter
		g.setColor(0xDEB64A);
		  g.fillRoundRect(107,90,22,12,7,7);//border
			g.setColor(0x0000FF);
		g.fillRoundRect(108,91,20,12,7,7);//back
		
		GameScreens.setFontMode((byte)1);
		
		// Centred (17) at x 118, the middle of the 22-pixel box.
		drawText(g,encodeNumber(25),118,93,17);
			break;
				}
				
				case 7:{
						sheader=textStrings[0x21];
				
				wrappedText =wrapText(textStrings[0x22],119,(byte)1);

				// Each value packs two icon indices for drawPair, low byte and the byte above.
				int[]compressedButtons={0x061E,0x051E,0x041E,0xFF10,0xFF24};
								
								for(int i=0;i<5;i++){
							drawText(g,textStrings[0x23+i],7,58+(i+1)*12+7,20);
							drawPair(g,compressedButtons[i],7+keysColWidth,56+(i+1)*12+7);
								}
						break;
									}
					
					case 8:{
					wrappedText =wrapText(textStrings[0x29],119,(byte)1);
				sheader=textStrings[0x28];
						
							int[]compressedButtons={0xFF14,0xFF03,0xFF16,0x151E};
								
								for(int i=0;i<4;i++){
							drawText(g,textStrings[0x2A+i],7,58+(i+1)*12+7,20);
							drawPair(g,compressedButtons[i],7+keysColWidth,56+(i+1)*12+7);
								}
					break;
								}
								
				default:break;
			}
		
	
				// Pages 1 and 5 draw no side art above and wrap at 118 pixels; the rest wrap at
				// 90.
				int wrapWidth=(page!=1 && page!=5) ? 90 : 118;
			
		// Pages 0-6 take header and body from entries 0x13+2*page and the next, e.g. page 3 uses
		// 0x19 and 0x1A; pages 7 and 8 keep what their cases set.
		if(page<7){//wrap subheader and description given it can be wrapped
			sheader=textStrings[0x13+(page<<1)];
						wrappedText=wrapText(textStrings[0x13+(page<<1)+1],wrapWidth,(byte)1);
					}
		
		
	GameScreens.setFontMode((byte)2);
		
		drawText(g,sheader,132/2,48,17);	
		GameScreens.setFontMode((byte)1);
			
			drawLines(g,wrappedText,7,58,20,0);
							
				if(page>0) drawArrow(g,66,38,false);//up
					if(page<8) drawArrow(g,66,134,true);//down
		
	}

	/**
	 * Lists entries 0x0C-0x0E from y 52, plus 0x91 when openClosedItem. The current entry gets a
	 * gold border and brown fill mWidth wide; each row except a trailing 0x91 gets a box right of
	 * its text, ticked from the SaveData sound, music and hints flags. Arrows appear when entries
	 * lie above or below the current one.
	 */
	public static void drawOptions(Graphics g,int currentEntry,int x,boolean openClosedItem){
	
			int y=52;

			int []indices=null,
			      openSet=new int[]{0x0C,0x0D,0x0E,0x91},
					 closedSet=new int[]{0x0C,0x0D,0x0E};
	
				indices=openClosedItem ? openSet : closedSet;	
			
				// Widths are measured in mode 6 but text drawn in mode 5; both are font set 1, so
				// the glyph widths agree.
				int len=indices.length,
					mWidth=measureMaxWidth(indices,(byte)6);
	
				    if(currentEntry>0) drawArrow(g,55,y-11,false);
										
									GameScreens.setFontMode((byte)5);
								
										for(int i=0;i<len;i++){
														if(i==currentEntry){
														g.setClip(0,0,132,176);//frame and back
							g.setColor(0xDEB64A);g.fillRect(x-3,y-4,mWidth+2,lineHeight+2);
				
								g.setColor(0x785A2C);g.fillRect(x-2,y-3,mWidth,lineHeight);
			}
					
		drawText(g,textStrings[indices[i]],x,y,20);
		
					if(i<(openClosedItem ? len-1:len)){
											g.setClip(x+mWidth+2,y-3,12,12);
							g.drawImage(BaseScreen.bgImage,x+mWidth+2-42,y-3-70,20);
					
										if(i==0 && SaveData.soundEnabled){
							g.setClip(x+mWidth+4,y-1,11,11);
						g.drawImage(BaseScreen.bgImage,x+mWidth+4-76,y-1-33,20);
			
								}
								
							if(i==1 && SaveData.musicEnabled){
						g.setClip(x+mWidth+4,y-1,11,11);
					g.drawImage(BaseScreen.bgImage,x+mWidth+4-76,y-1-33,20);
			
								}
								
							if(i==2 && SaveData.hintsOn){
						g.setClip(x+mWidth+4,y-1,11,11);
					g.drawImage(BaseScreen.bgImage,x+mWidth+4-76,y-1-33,20);
			
								}
	}
			// Rows step lineHeight+4, 15 pixels with font set 1.
			y+=lineHeight+4;
		}
		if(currentEntry<len-1){
			drawArrow(g,55,y,true);
					}
						
	}


	/**
	 * Draws a 9 by 5 arrow centred on x; mirrored takes the sheet row 5 pixels lower.
	 */
	public static void drawArrow(Graphics g,int x,int y,boolean mirrored){
		
		g.setClip(x-4,y,9,5);
	   int yy=!mirrored ? 5+11+0: 16+5+0;
		g.drawImage(BaseScreen.bgImage,x-4-73,y-yy,20);
		}
	
	
		/**
		 * Splits glyph text into lines for wrapWidth, leaving fontMode active. Glyphs are added
		 * until the width reaches wrapWidth, the text ends or a hardBreakCode comes; an
		 * overflowing line is cut back to its last softBreakCode, and a line with none keeps its
		 * overflow. A hardBreakCode at a line start yields an empty line.
		 */
		public static byte[][] wrapText(byte[] text,int wrapWidth,byte fontMode){
		
				Vector tLines=new Vector();	
				
		GameScreens.setFontMode( fontMode );//respect proper attributes
			int i=0;
			
	for(int start=0;start<text.length;start=i){
		int width=0,
				breakW=-1;
		
		// Example: glyphs 4 wide (5 per step) with wrapWidth 12 stop after three glyphs at width
		// 15; a soft break in the second position cuts the line to one glyph.
		for(;width<wrapWidth && i<text.length && text[i]!=hardBreakCode;i++){
				width+=glyphWidth(text[i])+1;
				if(text[i]==softBreakCode){
	breakW=i;
	}
}

		if(start==i){
		tLines.addElement(new byte[0]);
		i++;
	 }
		else{
		// At exactly wrapWidth the line is also cut back, unless the stopping glyph or the one
		// before it is a soft break.
		if((width>wrapWidth    || (width==wrapWidth &&  
		(i<=text.length-1 && text[i]!=softBreakCode 	&& text[i-1]!=softBreakCode))) && breakW>=0){
			i=breakW;
		}
		
	byte[]line=new byte[i-start];
System.arraycopy(text,start,line,0, i-start);
		tLines.addElement(line);
		
		// Only a break byte is skipped; when the line ended on width, the next line starts with
		// the glyph that did not fit.
		if(i<text.length 
			&& (text[i]==hardBreakCode	|| text[i]==softBreakCode)){
			i++;
	}
	}
}
						byte[][]outArray=new byte[tLines.size()][];
							
					for( i=0;i<outArray.length;i++) outArray[i]=(byte[])tLines.elementAt(i);
						
				return outArray;
				
	}
}
