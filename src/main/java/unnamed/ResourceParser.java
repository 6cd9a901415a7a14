/*
 * Turns Android binary XML bytes into a TreeNode tree. parse walks the chunks after the file
 * header in order. The string pool fills strings, the resource map fills resourceIds, and start
 * and end element chunks push and pop a stack of nodes. Each element's attributes are resolved
 * through both tables as soon as the element is read, so the pool and map have to come before the
 * elements. Bad chunk sizes end the walk and return whatever tree has been built so far.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 二进制 XML（AXML，例如 AndroidManifest）的轻量解析：
 * 读取字符串池、属性资源 id 表，并按开始/结束标签建出标签树。
 */
public final class ResourceParser {

    /**
     * This is a little-endian view of the input; readUnsignedShort and every chunk read index into
     * it by absolute offset.
     */
    public ByteBuffer buffer;
    /**
     * Holds the pool strings by index. Entries that failed to decode are empty strings.
     */
    public String[] strings;
    /**
     * Holds the resource ids of attribute names, indexed like the pool strings. They are used when
     * an attribute's name string is missing or empty.
     */
    public int[] resourceIds;

    /** 解析出标签树并返回根节点；首块不是 XML 块（类型 3）时返回 null。 */
    public final TreeNode parse(byte[] data) {
        buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Type 3 is the XML document chunk; any other first chunk means the input is not binary
        // XML.
        if (readUnsignedShort(0) != 3) {
            return null;
        }

        // Child chunks start right after the document header, whose size is stored at byte 2.
        int offset = readUnsignedShort(2);
        TreeNode root = null;
        ArrayList<TreeNode> stack = new ArrayList<>();

        while(true) {
            // 块头不完整时结束。
            if (offset + 8 > data.length) {
                return root;
            }

            int chunkType = readUnsignedShort(offset);
            int headerSize = readUnsignedShort(offset + 2);
            int chunkSize = buffer.getInt(offset + 4);
            // A zero or negative size would never advance offset, so it ends the walk.
            if (chunkSize <= 0) {
                return root;
            }
            int next = offset + chunkSize;
            if (next > data.length) {
                return root;
            }

            if (chunkType == 1) {
                // 字符串池。
                int count = buffer.getInt(offset + 8);
                // A count outside 0..200000 is treated as an empty pool instead of allocating a
                // huge array.
                if (count < 0 || count > 200000) {
                    count = 0;
                }

                // 字符串池头不完整时跳过此块。
                if (offset + 28 <= buffer.capacity()) {
                    int flags = buffer.getInt(offset + 16);
                    int stringsStart = buffer.getInt(offset + 20);
                    // 0x100 is the pool's UTF-8 flag; without it, strings are UTF-16LE.
                    boolean utf8 = (flags & 0x100) != 0;
                    // The offset array follows the pool header, whose size is read from the
                    // chunk's own header field.
                    int offsetArray = offset + readUnsignedShort(offset + 2);
                    String[] parsed = new String[count];

                    for (int index = 0; index < count; index++) {
                        try {
                            int stringOffset = buffer.getInt(offsetArray + index * 4);
                            // Each string sits at the chunk start plus stringsStart plus its own
                            // offset from the array.
                            int valueStart = offset + stringsStart + stringOffset;
                            if (utf8) {
                                // A UTF-8 entry starts with its character count and then its byte
                                // count. Each count takes two bytes when its high bit is set, and
                                // only the byte count is used.
                                int pos = valueStart;
                                int value = buffer.get(pos++) & 0xff;
                                if ((value & 0x80) != 0) {
                                    buffer.get(pos++);
                                }

                                int length = buffer.get(pos++) & 0xff;
                                if ((length & 0x80) != 0) {
                                    // For example, bytes 0x81 0x02 give ((0x01 << 8) | 0x02) = 258
                                    // bytes.
                                    length = ((length & 0x7f) << 8) | (buffer.get(pos++) & 0xff);
                                }
                                int bytes = length < 0 || length > 65535 ? 0 : length;
                                // A string running past the end of the buffer is cut to the bytes
                                // that remain.
                                if (pos + bytes > buffer.capacity()) {
                                    bytes = Math.max(0, buffer.capacity() - pos);
                                }
                                byte[] raw = new byte[bytes];
                                for (int i = 0; i < bytes; i++) {
                                    raw[i] = buffer.get(pos + i);
                                }
                                parsed[index] = new String(raw, StandardCharsets.UTF_8);
                            } else {
                                // A UTF-16 entry starts with a 16-bit unit count, which a second
                                // word extends to 31 bits when the top bit is set. Counts above
                                // 65535 give an empty string.
                                int length = readUnsignedShort(valueStart);
                                int valueStartShort = valueStart + 2;
                                if ((length & 0x8000) != 0) {
                                    length = ((length & 0x7fff) << 16) | readUnsignedShort(valueStartShort);
                                    valueStartShort = valueStart + 4;
                                }
                                length = length < 0 || length > 65535 ? 0 : length;
                                if (valueStartShort + length * 2 > buffer.capacity()) {
                                    length = Math.max(0, (buffer.capacity() - valueStartShort) / 2);
                                }
                                byte[] raw = new byte[length * 2];
                                for (int i = 0; i < raw.length; i++) {
                                    raw[i] = buffer.get(valueStartShort + i);
                                }
                                parsed[index] = new String(raw, StandardCharsets.UTF_16LE);
                            }
                        } catch (Throwable e) {
                            // Any read outside the buffer leaves only this entry empty, and the
                            // loop moves on to the next index.
                            parsed[index] = "";
                        }
                    }

                    strings = parsed;
                }

            } else if (chunkType == 384) {
                // attr 名资源 id。
                int count = Math.max(0, (chunkSize - headerSize) / 4);
                // The map is a flat int array after the chunk header: chunkSize 48 with headerSize
                // 8 gives 10 ids.
                resourceIds = new int[count];
                for (int index = 0; index < count; index++) {
                    resourceIds[index] = buffer.getInt(offset + headerSize + index * 4);
                }

            } else if (chunkType == 258) {
                // 进入一个标签。
                int nameIndex = buffer.getInt(offset + 20);
                // The attribute start is relative to offset + 16, the end of the element's header;
                // attrSize is the stride between attributes.
                int attrOffset = readUnsignedShort(offset + 24);
                int attrSize = readUnsignedShort(offset + 26);
                int attrCount = readUnsignedShort(offset + 28);
                TreeNode node = new TreeNode();
                node.attributes = new LinkedHashMap<>();
                node.children = new ArrayList<>();
                node.name = getString(nameIndex);
                if (node.name == null) {
                    node.name = "";
                }

                int attrBase = offset + 16 + attrOffset;
                for (int index = 0; index < attrCount; index++) {
                    int attrStart = attrBase + index * attrSize;
                    // Each attribute needs 20 bytes, and a truncated one ends this element's
                    // attribute list.
                    if (attrStart + 20 > data.length) {
                        break;
                    }

                    // Attribute fields are laid out as the name at +4, the raw string value at +8
                    // (negative when absent), the type byte at +15 and the typed data at +16.
                    int attrNameIndex = buffer.getInt(attrStart + 4);
                    int rawValueIndex = buffer.getInt(attrStart + 8);
                    int dataType = buffer.get(attrStart + 15) & 0xff;
                    int rawData = buffer.getInt(attrStart + 16);
                    String attrName = getString(attrNameIndex);
                    if (attrName == null || attrName.isEmpty()) {
                        // A name missing from the pool falls back to its resource id, so
                        // 0x7f010000 becomes "res:7f010000". An index with no map entry gives
                        // "res:0".
                        int resId = attrNameIndex >= 0 && attrNameIndex < resourceIds.length ? resourceIds[attrNameIndex] : 0;
                        attrName = "res:" + Integer.toHexString(resId);
                    }

                    String attrValue;
                    // A raw string value takes precedence over the typed data.
                    if (rawValueIndex >= 0) {
                        attrValue = getString(rawValueIndex);
                    } else {
                        // The types are 1 for a reference, 3 for a string index, 16 for a decimal
                        // int, 17 for a hex int and 18 for a boolean; other types print as hex.
                        // For example, type 16 with data -1 gives "-1", and type 18 with data -1
                        // gives "true".
                        switch (dataType) {
                            case 1:
                                attrValue = "@0x" + Integer.toHexString(rawData);
                                break;
                            case 3:
                                attrValue = getString(rawData);
                                break;
                            case 16:
                                attrValue = String.valueOf(rawData);
                                break;
                            case 17:
                                attrValue = "0x" + Integer.toHexString(rawData);
                                break;
                            case 18:
                                attrValue = rawData != 0 ? "true" : "false";
                                break;
                            default:
                                attrValue = "0x" + Integer.toHexString(rawData);
                                break;
                        }
                    }
                    // A repeated attribute name overwrites the earlier value in the map.
                    node.attributes.put(attrName, attrValue);
                }

                // 没根先记根，有栈就往父节点挂。
                if (stack.isEmpty()) {
                    root = node;
                } else {
                    stack.get(stack.size() - 1).children.add(node);
                }
                // The node stays on the stack until its end chunk, so the start chunks that come
                // before then become its descendants.
                stack.add(node);

            } else if (chunkType == 259 && !stack.isEmpty()) {
                // 结束标签：出栈。
                stack.remove(stack.size() - 1);
            }

            // Chunk types not handled above, such as namespace chunks, and end chunks with an
            // empty stack are skipped by moving on to the next chunk.
            offset = next;
        }
    }

    /**
     * Returns null for any index outside the pool, including negative indexes.
     */
    public final String getString(int index) {
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    /**
     * Reads two bytes at an absolute offset as an unsigned value in 0..65535.
     */
    public final int readUnsignedShort(int offset) {
        return buffer.getShort(offset) & 0xffff;
    }
}
