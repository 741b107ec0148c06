import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, Tables {
  public static Sprite ghostSprite;
  public static Sprite boxSprite;
  public static Sprite cursorB;
  public static int nextState;
  public static int chapterIndex;
  private static int[] bgTiles;
  public static boolean drawPainted;
  static boolean dirty3;
  static int msgFrames;
  private static Image[] images;
  static Image bufferImage;
  static Graphics bufferGraphics;
  private static long lastFrameTime;
  private static InputStream currentStream;
  private static int bytesRead = 0;
  private static String charset = "UTF-8";
  private static int[] intArrayB;
  private static byte[][] byteMatrixB;
  private static int[] entryCounts;
  private static int[][] entryOffsets;
  private static String englishCode = "EN";
  private static String germanCode = "DE";
  private static String frenchCode = "FR";
  private static String italianCode = "IT";
  private static String langES = "ES";
  private static String brazilianCode = "BR";
  private static String langPT = "PT";
  private static String japaneseCode = "JP";
  private static String chineseCode = "CN";
  private static String koreanCode = "KR";
  private static String langRU = "RU";
  private static String langTR = "TR";
  private static String langPL = "PL";
  private static String czechCode = "CZ";
  private static String dutchCode = "NL";
  // First ids of each group of 12 strings per chapter; 4732 starts the trailing group of 25
  private static int[][] charRanges = {{4096, 4108, 4144, 4156, 4180, 4264, 4312, 4732},
          {4204, 4228, 4276, 4372, 4408, 4552, 4732}, {4288, 4384, 4420, 4432, 4540, 4588, 4732},
          {4240, 4468, 4480, 4504, 4648, 4672, 4696, 4732}};

  private static int readUnsignedShortBE(InputStream stream) throws IOException {
      int low = readTagByte(stream) & 255;
      int high = readTagByte(stream) & 255;
      // LITTLE ENDIAN: lower byte first
      return low | (high << 8);
  }

  private static int readIntBE(InputStream stream) throws IOException {
    int byte0 = readTagByte(stream) & 255;  // Byte 3 (LSB)
      int byte1 = readTagByte(stream) & 255;  // Byte 2
      int byte2 = readTagByte(stream) & 255;  // Byte 1
      int byte3 = readTagByte(stream) & 255;  // Byte 0 (MSB)

      return byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);
  }

  private static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
      int position = 0;
      int remaining = length;

      try {
         do {
            if (remaining <= 0) {
               break;
            }

            int read = stream.read(buffer, position, remaining);
            remaining -= read;
            position += read;
         } while(true);
      } catch (Exception e) {
      }

      bytesRead += length;
      return length;
  }

  private static String languageCode(int language) {
      switch(language) {
      case 0:
          return englishCode;
      case 1:
          return germanCode;
      case 2:
          return frenchCode;
      case 3:
          return italianCode;
      case 4:
          return langES;
      case 5:
          return brazilianCode;
      case 6:
          return langPT;
      case 7:
          return japaneseCode;
      case 8:
          return chineseCode;
      case 9:
          return koreanCode;
      case 10:
          return langRU;
      case 11:
          return langTR;
      case 12:
          return langPL;
      case 13:
          return czechCode;
      case 14:
          return dutchCode;
      default:
          return null;
      }
  }

  private static void loadTextPage(String name, int page) {
      releasePage(page);
      loadResource(name);
      seekToFrame(page);
      if (intArrayB == null) {
          intArrayB = new int[64];

        for (int index = 0; index < 64; index++) {
          intArrayB[index] = -1;
        }

          byteMatrixB = new byte[64][];
          entryOffsets = new int[64][];
          entryCounts = new int[64];
      }
      intArrayB[page] = readPage(currentStream);
      closeAndReset();
  }

  // Reads a whole page, then keeps only the entries listed in ids, in that order
  private static int readPageSubset(InputStream stream, short[] ids) {
      int header = 0;

      try {
         header = readTagByte(stream);
         entryCounts[header] = readIntBE(stream);
        if (entryCounts[header] > 2048) {
          entryCounts[header] = 2048;
        }
         entryOffsets[header] = new int[entryCounts[header] + 1];
         for (int index = 1; index < entryCounts[header] + 1; ++index) {
            entryOffsets[header][index] = readIntBE(stream);
         }

         byteMatrixB[header] = new byte[entryOffsets[header][entryCounts[header]]];
         readFully(stream, byteMatrixB[header], 0, byteMatrixB[header].length);
         int totalLength = 0;
         int[] subsetOffsets = new int[ids.length + 1];
           for (int index = 0; index < ids.length; index++) {
            int itemRaw = ids[index] & 0x7FF;
            int itemComputed = entryOffsets[header][itemRaw + 1];
            int itemLength = itemComputed - entryOffsets[header][itemRaw];
            subsetOffsets[index] = totalLength;
            totalLength += itemLength;
        }

         subsetOffsets[ids.length] = totalLength;
         byte[] subsetBytes = new byte[totalLength];
        int copyPosition = 0;
        for (int index = 0; index < ids.length; ++index) {
          short value = ids[index];
          int itemRaw = value & 0x7FF;
            int itemComputed = entryOffsets[header][itemRaw + 1];
            int itemLength = itemComputed - entryOffsets[header][itemRaw];
            System.arraycopy(byteMatrixB[header], entryOffsets[header][itemRaw], subsetBytes, copyPosition, itemLength);
            copyPosition += itemLength;
        }

         entryOffsets[header] = subsetOffsets;
         byteMatrixB[header] = subsetBytes;
   } catch (Exception e) {
          e.printStackTrace();
      }

      return header;
  }

  private static int readPage(InputStream stream) {
    int header = 0;

    try {
       header = readTagByte(stream);
       entryCounts[header] = readIntBE(stream);
       if (entryCounts[header] > 2048) {
        entryCounts[header] = 2048;
       }
       entryOffsets[header] = new int[entryCounts[header] + 1];
       for (int index = 1; index < entryCounts[header] + 1; ++index) {
        int value = readIntBE(stream);
          entryOffsets[header][index] = value;
       }

       byteMatrixB[header] = new byte[entryOffsets[header][entryCounts[header]]];
       readFully(stream, byteMatrixB[header], 0, byteMatrixB[header].length);
   } catch (Exception e) {
    }

    return header;
  }

  private static void loadFontSet(String name, int page) {
      int slot = page;
      String resourceName = name;
    if (intArrayB != null && byteMatrixB != null) {
        loadResource(resourceName);
        seekToFrame(slot);
      if (slot == 2) {
        short[] ids = new short[(charRanges[chapterIndex].length - 1) * 12 + 25];
        int count = 0;
          for(int range = 0; range < charRanges[chapterIndex].length; ++range) {
              int size = charRanges[chapterIndex][range] == 4732 ? 25 : 12;

              for(int offset = 0; offset < size; ++offset) {
                  ids[count] = (short)(charRanges[chapterIndex][range] + offset);
                  ++count;
              }
          }
          switch(chapterIndex) {
              case 0:
                  intArrayB[slot] = readPageSubset(currentStream, ids);
                  break;
              case 1:
                  intArrayB[slot] = readPageSubset(currentStream, ids);
                  break;
              case 2:
                  intArrayB[slot] = readPageSubset(currentStream, ids);
                  break;
              case 3:
                  intArrayB[slot] = readPageSubset(currentStream, ids);
                  break;
              default:
                  intArrayB[slot] = readPage(currentStream);
                  break;
          }
      }

      if (slot == 1) {
        switch(chapterIndex) {
            case 0:
                intArrayB[slot] = readPageSubset(currentStream, tableA);
                break;
            case 1:
                intArrayB[slot] = readPageSubset(currentStream, tableB);
                break;
            case 2:
                intArrayB[slot] = readPageSubset(currentStream, tableC);
                break;
            case 3:
                intArrayB[slot] = readPageSubset(currentStream, tableD);
                break;
            default:
                intArrayB[slot] = readPage(currentStream);
        }
      } else {
          intArrayB[slot] = readPage(currentStream);
      }

      closeAndReset();
    }
  }

  private static String decodeUtf8(byte[] bytes, int offset, int length) {
      char[] chars = new char[length];
      int count = 0;
      int position = offset;
      int end = offset + length;

      try {
        while(position < end) {
           if ((bytes[position] & 0x80) == 0) {
              chars[count++] = (char)bytes[position++];
         } else if ((bytes[position] & 224) == 224 && position + 2 < end && (bytes[position + 1] & 192) == 128 && (bytes[position + 2] & 192) == 128) {
              chars[count++] = (char)((bytes[position] & 15) << 12 | (bytes[position + 1] & 63) << 6 | bytes[position + 2] & 63);
              position += 3;
         } else {
            if ((bytes[position] & 192) != 192 || position + 1 >= end || (bytes[position + 1] & 192) != 128) {
              return "";
            }

              chars[count++] = (char)((bytes[position] & 31) << 6 | bytes[position + 1] & 63);
              position += 2;
         }
      }
      } catch (Exception e) {

         return "";
      }

      return new String(chars, 0, count);
  }

  private static int indexOfShort(short[] values, int value) {
      for (int index = 0; index < values.length; ++index) {
         if (values[index] == value) {
            return index;
        }
      }

      return -1;
  }

  // The id's upper bits select the table, its lower 11 bits the entry
  private static String getString2(int id) {
    int tableIndex = id >> 11;
    int entry = id & 0x7FF;

          try {
              if (tableIndex == 1) {
                      switch(chapterIndex) {
                          case 0:
                              entry = indexOfShort(tableA, id);
                              break;
                          case 1:
                              entry = indexOfShort(tableB, id);
                              break;
                          case 2:
                              entry = indexOfShort(tableC, id);
                              break;
                          case 3:
                              entry = indexOfShort(tableD, id);
                              break;
                          default:
                              break;
                      }

                      if (entry == -1) {
                          return null;
                      }
              } else if (tableIndex == 2) {
                      if (entry < 636) {
                          for(int range = 0; range < charRanges[chapterIndex].length - 1; ++range) {
                              if ((charRanges[chapterIndex][range] - 4096) / 12 == Level.current) {
                                  entry = range * 12 + entry % 12;
                                  break;
                              }
                          }
                      } else {
                          entry = (charRanges[chapterIndex].length - 1) * 12 + (entry - 636);
                      }
              }

        int length = entryOffsets[tableIndex][entry + 1] - entryOffsets[tableIndex][entry];
        if (length == 0) {
            return null;
        }

         if (!charset.equals("UTF-8")) {
            return new String(byteMatrixB[tableIndex], entryOffsets[tableIndex][entry], length, charset);
        }
         return decodeUtf8(byteMatrixB[tableIndex], entryOffsets[tableIndex][entry], length);
          } catch (Exception e) {
            e.printStackTrace();
            return null;
          }
  }

  private static void releasePage(int slot) {
    if (intArrayB != null) {
      int table = intArrayB[slot];
      if (table == -1) {
        return;
      }

      entryOffsets[table] = null;
      byteMatrixB[table] = null;
      entryCounts[table] = 0;
      intArrayB[slot] = -1;
    }
  }

  private static RecordStore recordStore;

  private static void closeStore() {
      if (recordStore == null) {
        return;
      }

      try {
        recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
      }

      recordStore = null;
  }

  private static void openStore(String name) throws RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
  }

  private static byte[] readRecord(String name) {
      byte[] data = null;

    try {
        openStore(name);
        if (recordStore.getNumRecords() > 0) {
        data = recordStore.getRecord(1);
        }
    } catch (RecordStoreException e) {
        data = null;
    }

      closeStore();
      return data;
  }

  private static void writeRecord(String name, byte[] data, int offset, int length) {
      try {
        openStore(name);
        if (recordStore.getNumRecords() > 0) {
              recordStore.setRecord(1, data, 0, length);
        } else {
              recordStore.addRecord(data, 0, length);
        }
    } catch (RecordStoreException e) {
    }

      closeStore();
  }

  public static void setColor(int value) {
      color = value;
  }

  private static int color;
  public static void fillRect(Graphics g, int x, int y, int width, int height) {
      g.setColor(color);
      fillRectMirrored(g, x, y, width, height);
  }

  // direction: 4 right to left, 8 left to right, 16 bottom to top, 32 top to bottom
  public static void drawGradientRect(int x, int y, int width, int height, int startColor, int endColor, int direction) {
      int startR = startColor >> 16 & 255;
      int startG = startColor >> 8 & 255;
      int startB = startColor & 255;
      int endR = endColor >> 16 & 255;
      int endG = endColor >> 8 & 255;
      int endB = endColor & 255;
      int deltaR = endR - startR;
      int deltaG = endG - startG;
      int deltaB = endB - startB;
      int right = x + width - 1;
      int bottom = y + height - 1;
      int red = startR << 16;
      int green = startG << 16;
      int blue = startB << 16;
      int stepR = 0;
      int stepG = 0;
      int stepB = 0;
      int pos;
      int span;
      if (direction == 4) {
          span = right - x;
          stepR = deltaR << 16;
          stepG = deltaG << 16;
          stepB = deltaB << 16;
          stepR /= span;
          stepG /= span;
          stepB /= span;

          for(pos = right; pos >= x; --pos) {
              setRgbColor(red >> 16, green >> 16, blue >> 16);
              drawLineAt(pos, y, pos, bottom);
              red += stepR;
              green += stepG;
              blue += stepB;
          }
      } else if (direction == 8) {
          span = right - x;
          stepR = deltaR << 16;
          stepG = deltaG << 16;
          stepB = deltaB << 16;
          stepR /= span;
          stepG /= span;
          stepB /= span;

          for(pos = x; pos <= right; ++pos) {
              setRgbColor(red >> 16, green >> 16, blue >> 16);
              drawLineAt(pos, y, pos, bottom);
              red += stepR;
              green += stepG;
              blue += stepB;
          }
      } else if (direction == 16) {
          span = bottom - y;
          stepR = deltaR << 16;
          stepG = deltaG << 16;
          stepB = deltaB << 16;
          stepR /= span;
          stepG /= span;
          stepB /= span;

          for(pos = bottom; pos >= y; --pos) {
              setRgbColor(red >> 16, green >> 16, blue >> 16);
              drawLineAt(x, pos, right, pos);
              red += stepR;
              green += stepG;
              blue += stepB;
          }
      } else if (direction == 32) {
          span = bottom - y;
          stepR = deltaR << 16;
          stepG = deltaG << 16;
          stepB = deltaB << 16;
          stepR /= span;
          stepG /= span;
          stepB /= span;

          for(pos = y; pos <= bottom; ++pos) {
              setRgbColor(red >> 16, green >> 16, blue >> 16);
              drawLineAt(x, pos, right, pos);
              red += stepR;
              green += stepG;
              blue += stepB;
          }
      }
  }

  static String replaceAll(String source, String target, String replacement) {
      String result = source;
      int index = source.indexOf(target);

      while(index != -1) {
         source = result.substring(0, index) + replacement + result.substring(index + target.length());
         result = source;
         index = source.indexOf(target);
      }

      return result;
  }
}
