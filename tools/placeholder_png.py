# Writes a plain placeholder PNG: one solid shape (circle or square) in one colour.
import struct, sys, zlib

def png(path, size, rgb, shape):
    rows = []
    c = (size - 1) / 2.0
    for y in range(size):
        row = b"\x00"
        for x in range(size):
            inside = shape == "square" or (x - c) ** 2 + (y - c) ** 2 <= (size / 2.0) ** 2
            row += bytes(rgb + (255,)) if inside else b"\x00\x00\x00\x00"
        rows.append(row)
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))

if __name__ == "__main__":
    path, size, colour, shape = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4]
    png(path, size, tuple(int(colour[i:i + 2], 16) for i in (0, 2, 4)), shape)
