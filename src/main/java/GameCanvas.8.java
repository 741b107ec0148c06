import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
    implements Runnable, Tables
{

    public static Sprite gameFontSprite;

    public static Sprite dialogSprite;

    public static Sprite boxSprite;

    private static int colorBuffer[];

    private static int backBuffer2[];

    private static int gameObjectCount[];

    public static int nextState;

    private static byte byteData[];

    private static String currentLabel;

    static int delayTicks;

    public static int scaleFactor;

    private static byte mapRows[][];

    public static boolean mapLoaded;

    private static byte animationData[][][];

    private static Vector buttons;

    static Button activeItem;

    public static boolean dirty;

    static int bitReaderPos;

    private static Image iconImages[];

    public static Player player;

    public static String currentText;

    public static short bgIndex[];

    public static Sprite2 bgSprites[];

    static Image backBuffer;

    public static Graphics screenGraphics = null;

    private static int screenWidth = 320;

    private static int screenHeight = 240;

    private static int fixedOne = 256;

    static int frameIndexA;

    static int frameIndexB;

    private static String baseUrl;

    private static InputStream currentStream;

    private static int readCount;

    private static byte memoryData[];

    private static int memoryOffset;

    private static int flagsA;

    private static short frameCount2;

    private static int intArrayA[];

    private static short blockCount;

    private static short blockStarts[];

    private static int currentBlock;

    static int lastFlags;

    private static boolean hasLastByte;

    private static byte byteArrayA[];

    private static byte bufferData[][];

    private static int bytesRead = 0;

    static final int toFixed(int value)
    {
	return value << 8;
    }

    static final int toPixel(int value)
    {
	return (value + (fixedOne >> 1)) >> 8;
    }

    private static boolean sameSign(long first, long second)
    {
		if ((first ^ second) >= 0L)
			return true;
		return false;
    }

    // Returns 1 and stores the crossing point in frameIndexA/frameIndexB when the segments
    // intersect, -1 when they are parallel, 0 when they do not meet.
    static int segmentIntersect(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
    {
		long abX = (long) (bx - ax);
		long cdX = (long) (cx - dx);
		int lo;
		int hi;
		if (abX < 0L)
		{
			lo = bx;
			hi = ax;
		} 
		else
		{
			hi = bx;
			lo = ax;
		}
		if (cdX > 0L)
		{
			if (hi < dx || cx < lo)
				return 0;
		} 
		else if (hi < cx || dx < lo)
			return 0;
	
		long abY = (long) (by - ay);
		long cdY = (long) (cy - dy);
		int loY;
		int hiY;
		if (abY < 0L)
		{
			loY = by;
			hiY = ay;
		} 
		else
		{
			hiY = by;
			loY = ay;
		}
		if (cdY > 0L)
		{
			if (hiY < dy || cy < loY)
			return 0;
		} 
		else if (hiY < cy || dy < loY)
			return 0;
	
		long acX = (long) (ax - cx);
		long acY = (long) (ay - cy);
		long crossD = cdY * acX - cdX * acY;
		long crossA;
		if ((crossA = abY * cdX - abX * cdY) > 0L)
		{
			if (crossD < 0L || crossD > crossA)
			return 0;
		} 
		else if (crossD > 0L || crossD < crossA)
			return 0;
	
		long crossB = abX * acY - abY * acX;
		if (crossA > 0L)
		{
			if (crossB < 0L || crossB > crossA)
			return 0;
		} 
		else if (crossB > 0L || crossB < crossA)
			return 0;
	
		if (crossA == 0L)
			return -1;
		long numA;
		long halfA = sameSign(numA = crossD * abX, crossA) ? crossA >> 1 : -crossA >> 1;
		frameIndexA = (int) (ax + (numA + halfA) / crossA);
		long numB;
		long halfB = sameSign(numB = crossD * abY, crossA) ? crossA >> 1 : -crossA >> 1;
		frameIndexB = (int) (ay + (numB + halfB) / crossA);
		return 1;
    }

    static final int absValue(int value)
    {
		return Math.abs(value);
    }

    private static void loadOffsets()
    {
		int count;
		if (currentBlock == blockCount - 1)
			count = frameCount2 - blockStarts[currentBlock];
		else
			count = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
		intArrayA = new int[count + 1];
		for (int k = 0; k < count + 1; k++)
			intArrayA[k] = (readByte() & 0xff) | (readByte() & 0xff) << 8 | (readByte() & 0xff) << 16 |
				      (readByte() & 0xff) << 24;
    }

    static final void loadResource(String name)
    {
		String resource = name;
		readCount = 1;
		int index = 0;
		Object placeholder = null;
		String target = resource;
		if (baseUrl != null && target != null && target.compareTo(baseUrl) == 0)
			return;
		closeAndReset();
		baseUrl = target;
		memoryData = null;
		memoryOffset = 0;
		currentStream = openStream(baseUrl);
		frameCount2 = (short) readShort();
		blockStarts = new short[blockCount = (short) readShort()];
		for (int i = 0; i < blockCount; i++)
			blockStarts[i] = (short) readShort();
		currentBlock = 0;
		loadOffsets();
    }

    private static InputStream openStream(String name)
    {
		InputStream stream = null;
		if (readCount == 3)
			stream = new ByteArrayInputStream(memoryData, memoryOffset, memoryData.length - memoryOffset);
		else if (readCount != 2 && readCount == 1)
		{
			InputStream resourceAsStream;
			stream = resourceAsStream = "".getClass().getResourceAsStream(name);
		}
		return stream;
    }

    static final void closeAndReset()
    {
		closeStream();
		if (readCount == 3)
			memoryData = null;
    }

    private static final void closeStream()
    {
		if (currentStream != null)
		{
			try
			{
				currentStream.close();
			}
			catch (Exception e1) {}
			currentStream = null;
		}
		flagsA = 0;
    }

    // Moves the stream to the given entry and returns its remaining length; the entry's
    // first byte is stored in lastFlags.
    private static int seekToFrame(int index)
    {
		int block;
	
		for (block = blockCount - 1; block >= 0 && blockStarts[block] > index; block--);
		if (currentBlock != block)
		{
			currentBlock = block;
			closeAndReset();
			if (currentBlock == 0)
			{
			String previousUrl = baseUrl;
			baseUrl = null;
			loadResource(previousUrl);
			}
			else
			{
			currentStream = openStream((new StringBuffer()).append(baseUrl).append(".").append(currentBlock).
							   toString());
			loadOffsets();
			}
		}
		else if (currentStream == null)
		{
			if (currentBlock == 0)
			{
			String previousUrl = baseUrl;
			baseUrl = null;
			loadResource(previousUrl);
			}
			else
			currentStream = openStream((new StringBuffer()).append(baseUrl).append(".").append(currentBlock).
						   toString());
		}
		int offset = index - blockStarts[currentBlock];
		int start = intArrayA[offset];
		int length = intArrayA[offset + 1] - intArrayA[offset];
		int pos = start;
		if (flagsA != pos)
		{
			if (flagsA > pos)
			{
				closeStream();
				if (currentBlock == 0)
					currentStream = openStream(baseUrl);
				else
				currentStream = openStream((new StringBuffer()).append(baseUrl).append(".").append(currentBlock).
							   toString());
			}
			else
				pos -= flagsA;
			skipBytes(pos);
		}
		hasLastByte = false;
		if (length > 0)
		{
			int flags;
			lastFlags = flags = readByte() & 0xff;
			length--;
		}
		return length;
    }

    static final byte[] readBlock(int index)
    {
		int copy = index;
		int length;
		byte[] bs;
		readFully(bs = new byte[length = seekToFrame(index)], 0, bs.length);
		return bs;
    }

    private static void skipBytes(int count)
    {
		if (count == 0)
			return;
		if (readCount == 3)
		{
			flagsA += count;
			try
			{
				while (count > 0)
					count = (int) (count - currentStream.skip(count));
			}
			catch (Exception e1) {}
			return;
		}
		if (byteArrayA == null)
			byteArrayA = new byte[256];
		for (; count > 256; count -= 256)
			readFully(byteArrayA, 0, 256);
	
		if (count > 0)
			readFully(byteArrayA, 0, count);
    }

    private static int readByte()
    {
		int value = 0;
		try
		{
			value = currentStream.read();
		}
		catch (Exception e1) {}
		flagsA++;
		return value;
    }

    private static int readShort()
    {
		return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readFully(byte buf[], int off, int len)
    {
		int pos = 0;
		int remaining = len;
		try
		{
			while (remaining > 0)
			{
				int read = currentStream.read(buf, pos, remaining);
				remaining -= read;
				pos += read;
			}
		}
		catch (Exception e1) {}
		flagsA += len;
		return len;
    }

    private static Object readObjectAt(int index)
    {
		int copy = index;
		seekToFrame(index);
		bytesRead = 0;
		Object result = readObjectValue(currentStream);
		flagsA += bytesRead;
		return result;
    }

    private static void loadStringPool(String name)
    {
		if (bufferData == null)
		{
			InputStream savedStream = currentStream;
			currentStream = openStream(name);
			int count;
			bufferData = new byte[count = readByte()][];
			for (int i = 0; i < count; i++)
			{
				int length = readByte();
				bufferData[i] = new byte[length];
				readFully(bufferData[i], 0, length);
			}
	
			try
			{
			currentStream.close();
			}
			catch (Exception e1) {}
			currentStream = savedStream;
		}
    }

    static String getString(int index)
    {
		if (index >= bufferData.length)
			return "";
		try
		{
			return new String(bufferData[index], "UTF-8");
		}
		catch (Exception e1)
		{
			return "";
		}
    }

    static final int getScreenWidth()
    {
		return screenWidth;
    }

    static final int getScreenHeight()
    {
		return screenHeight;
    }

    static final int getCanvasWidth()
    {
		return Sprite2.canvasWidth;
    }

    static final void setDrawColor(int color)
    {
		screenGraphics.setColor(color);
    }

    private static void setRgbColor(int red, int green, int blue)
    {
		screenGraphics.setColor(0xff000000 | red << 16 | green << 8 | blue);
    }

    static final void setClipRegion(int y, int x, int h, int w)
    {
		setClipMirrored(screenGraphics, y, x, h, w);
    }

    static final int getClipY(Graphics graphics)
    {
		return graphics.getClipY();
    }

    static final int getClipX(Graphics graphics)
    {
		return Sprite2.canvasWidth - graphics.getClipX() - graphics.getClipWidth();
    }

    static final int getClipHeight(Graphics graphics)
    {
		return graphics.getClipHeight();
    }

    static final int getClipWidth(Graphics graphics)
    {
		return graphics.getClipWidth();
    }

    static final void clipRectMirrored(Graphics graphics, int y, int x, int h, int w)
    {
		graphics.clipRect(Sprite2.canvasWidth - x - w, y, w, h);
    }

    static final void setClipMirrored(Graphics graphics, int y, int x, int h, int w)
    {
		graphics.setClip(Sprite2.canvasWidth - x - w, y, w, h);
    }

    static final boolean isNotNull(Graphics graphics)
    {
		if (graphics != null)
			return true;
		return false;
    }

    private static void drawLineAt(int y1, int x1, int y2, int x2)
    {
		drawLineMirrored(screenGraphics, y1, x1, y2, x2);
    }

    static final void drawLineMirrored(Graphics graphics, int y1, int x1, int y2, int x2)
    {
		graphics.drawLine(Sprite2.canvasWidth - x1 - 1, y1, Sprite2.canvasWidth - x2 - 1, y2);
    }

    static final void fillBar(int scaleFactor, int x, int ignoredB, int width)
    {
		fillRectMirrored(screenGraphics, 0, x, 400, width);
    }

    static final void fillRectMirrored(Graphics graphics, int y, int x, int h, int w)
    {
		graphics.fillRect(Sprite2.canvasWidth - x - w, y, w, h);
    }

    static final void drawRectMirrored(Graphics graphics, int y, int x, int h, int w)
    {
		graphics.drawRect(screenHeight - x - w, y, w, h);
    }

    static final void fillArcMirrored(int y, int x, int h, int w, int startAngle, int arcAngle)
    {
		Graphics graphicsCopy = screenGraphics;
		int arcCopy = arcAngle;
		int startCopy = startAngle;
		int wCopy = w;
		int hCopy = h;
		int yCopy = y;
		int xCopy = x;
		Graphics graphics = graphicsCopy;
		int yLocal = yCopy;
		int arcX = Sprite2.canvasWidth - xCopy - wCopy;
		int arcY = yLocal;
		int arcW = wCopy;
		int arcH = hCopy;
		startCopy -= 90;
		graphics.fillArc(arcX, arcY, arcW, arcH, startCopy, arcCopy);
		return;
    }

    static final void drawArcMirrored(int y, int x, int h, int w, int startAngle, int arcAngle)
    {
		Graphics graphicsCopy = screenGraphics;
		int arcCopy = arcAngle;
		int startCopy = startAngle;
		int wCopy = w;
		int hCopy = h;
		int yCopy = y;
		int xCopy = x;
		Graphics graphics = graphicsCopy;
		int yLocal = yCopy;
		int arcX = Sprite2.canvasWidth - xCopy - wCopy;
		int arcY = yLocal;
		int arcW = wCopy;
		int arcH = hCopy;
		startCopy -= 90;
		graphics.drawArc(arcX, arcY, arcW, arcH, startCopy, arcCopy);
		return;
    }

    static final void drawImageSafe(Graphics graphics, Image image, int x, int y, int anchor, boolean mirror)
    {
		try
		{
			if (mirror)
			{
			int width = image.getWidth();
			int height = image.getHeight();
			int anchorCopy = anchor;
			int yCopy = y;
			int xCopy = x;
			int zero = 0;
			int heightCopy = height;
			int widthCopy = width;
			int unusedA = 0;
			int unusedB = 0;
			Image regionImage = image;
			drawRegionMirrored(image, 0, 0, widthCopy, heightCopy, 0, xCopy, yCopy, anchorCopy, true);
			}
			else
			graphics.drawImage(image, x, y, anchor);
		}
		catch (Exception e1) {}
		return;
    }

    // Converts anchor, transform and position into the rotated screen space before drawing.
    private static final void drawRegionMirrored(Image image, int srcX, int srcY, int srcW, int srcH, int transform, int x, int y, int anchor, boolean unused)
    {
		int flags = 0;
		if ((anchor & 4) != 0)
			flags = 16;
		if ((anchor & 8) != 0)
			flags |= 0x20;
		if ((anchor & 0x10) != 0)
			flags |= 8;
		if ((anchor & 0x20) != 0)
			flags |= 4;
		if ((anchor & 1) != 0)
			flags |= 2;
		if ((anchor & 2) != 0)
			flags |= 1;
		if (transform == 0)
			transform = 5;
		else if (transform == 5)
			transform = 3;
		else if (transform == 3)
			transform = 6;
		else if (transform == 6)
			transform = 0;
		else if (transform == 2)
			transform = 7;
		int xCopy = x;
		int yCopy = (Sprite2.canvasWidth - y);
		x = xCopy;
		y = yCopy;
		anchor = flags;
		if (srcX < 0)
		{
			srcW += srcX;
			srcX = 0;
		}
		if (srcX + srcW >= image.getWidth())
			srcW += image.getWidth() - (srcX + srcW);
		if (srcY < 0)
		{
			srcH += srcY;
			srcY = 0;
		}
		if (srcY + srcH >= image.getHeight())
			srcH += image.getHeight() - (srcY + srcH);
		if (srcH > 0 && srcW > 0)
			try
			{
				screenGraphics.drawRegion(image, srcX, srcY, srcW, srcH, transform, y, x, anchor);
			}
			catch (Exception e1) {}
    }

    static final void fillTriangleMirrored(int y1, int x1, int y2, int x2, int y3, int x3)
    {
		int ax = screenHeight - x1;
		int ay = y1;
		int bx = screenHeight - x2;
		int by = y2;
		int cx = screenHeight - x3;
		screenGraphics.fillTriangle(ax, ay, bx, by, cx, y3);
    }

    static final Image createImageFromRgb(int rgb[], int w, int h, boolean alpha)
    {
		Image image;
	
		return image = Image.createRGBImage(rgb, w, h, alpha);
    }

    static final void drawRgbWithFlags(Graphics graphics, int rgb[], int offset, int scanlength, int x, int y, int w, int h, boolean alpha, boolean mirror, int flags)
    {

        int unusedFlag = -1;
		int flagsCopy = flags;
		boolean mirrorCopy = mirror;
		boolean alphaCopy = alpha;
		int hCopy = h;
		int wCopy = w;
		int yCopy = y;
		int xCopy = x;
		int rgbCopy[] = rgb;
		Graphics graphicsCopy = graphics;
		drawRgbTransformed(graphics, rgbCopy, offset, scanlength, xCopy, yCopy, wCopy, hCopy, alphaCopy, flagsCopy, true);
    }

    static final void drawRgbTransformed(Graphics graphics, int rgb[], int offset, int scanlength, int x, int y, int w, int h, boolean alpha, int flags, boolean mirror)
    {
		if (mirror)
		{
			int mirrorSize = h;
			if ((flags & 4) != 0)
			{
				mirrorSize = w;
				int cleared;
				int toggled;
				if (((cleared = flags & -5) & 2) != 0)
					toggled = cleared & -3;
				else
					toggled = cleared | 2;
				if ((toggled & 1) != 0)
					flags = toggled & -2;
				else
					flags = toggled | 1;
			} else
			{
				flags |= 4;
			}
			int swapX = x;
			x = Sprite2.canvasWidth - y - mirrorSize;
			y = swapX;
		}
		if (flags != 0)
		{
			if ((flags & 4) != 0)
			{
				int swap = w;
				w = h;
				h = swap;
				scanlength = w;
			}
			rgb = Sprite2.transformRgb(rgb, w, h, flags);
		}
		graphics.drawRGB(rgb, offset, scanlength, x, y, w, h, alpha);
    }

    public static final Image createImageFromBytes(byte data[], int offset, int length)
    {
		return Image.createImage(data, 0, length);
    }

    public static final void readImageRgb(Image image, int out[], int offset, int stride, int x, int y, int w, int h)
    {
		image.getRGB(out, 0, stride, 0, 0, w, h);
    }

    // Tag byte: low 3 bits select the element type, bit 3 a 16-bit count, the high nibble the encoding.
    private static Object readObjectValue(InputStream stream)
    {
		Object o1 = null;
		try
		{
			int tag;
	
			int encoding = (tag = readTagByte(stream)) >> 4;
			int type = tag & 7;
			int count;
			if ((tag & 8) != 0)
			count = readUnsignedShort(stream);
			else
			count = readTagByte(stream);
			switch (type)
			{
			case 0:
			{
				byte[] bs = new byte[count];
				for (int i = 0; i < count; i++) {
					bs[i] = (byte) readTagByte(stream); }
		
				o1 = bs;
				break;
			}
	
			case 1:
			{
				short[] ss = new short[count];
				if (encoding == 0)
				{
					for (int i = 0; i < count; i++) {
						ss[i] = (byte) readTagByte(stream); }
		
				}
				else
				{
					for (int i = 0; i < count; i++) {
						ss[i] = (short) readUnsignedShort(stream); }
				}
				o1 = ss;
				break;
			}
	
			case 2:
			{
				int[] is = new int[count];
				if (encoding == 0)
				{
					for (int i = 0; i < count; i++) {
						is[i] = (byte) readTagByte(stream); }
				}
				else if (encoding == 1)
				{
					for (int i = 0; i < count; i++) {
						is[i] = (short) readUnsignedShort(stream); }
				}
				else
				{
					for (int i = 0; i < count; i++) {
						is[i] = readInt(stream); }
				}
				o1 = is;
				break;
			}
	
			default:
			{
				int kind;
				Object[] os;
				switch (kind = type & 3)
				{
				case 0:
					if (encoding == 2)
					{
						byte[][] bs;
						os = (bs = new byte[count][]);
					}
					else
					{
						byte[][][] bs;
						os = (bs = new byte[count][][]);
					}
					break;
	
				case 1:
					if (encoding == 2)
					{
						short[][] ss;
						os = (ss = new short[count][]);
					}
					else
					{
						short[][][] ss;
						os = (ss = new short[count][][]);
					}
					break;
	
				default:
					if (encoding == 2)
					{
						int[][] is;
						os = (is = new int[count][]);
					}
					else
					{
						int[][][] is;
						os = (is = new int[count][][]);
					}
					break;
				}
				for (int j = 0; j < count; j++) {
					os[j] = readObjectValue(stream); }
		
				o1 = os;
				break;
			}
			}
		}
		catch (Exception e1) {}
		return o1;
    }

    private static int readTagByte(InputStream stream)
    throws IOException
    {
		int read;
		if ((read = stream.read()) >= 0)
			bytesRead++;
		return read;
    }

}
