# Builds the resource package with Debian's aapt, then moves mipmap to type id 1, which R.java
# gives it: aapt keeps type 1 for attr, of which this app has none, so the two swap ids.
import re, struct, subprocess, sys, zipfile

out = sys.argv[1]
subprocess.run(['aapt', 'package', '-f', '-M', 'src/main/AndroidManifest.xml', '-S', 'src/main/res',
                '-I', '/usr/share/android-framework-res/framework-res.apk', '-F', out + '.tmp'], check=True)
src = zipfile.ZipFile(out + '.tmp')
dst = zipfile.ZipFile(out, 'w')
for info in src.infolist():
    data = bytearray(src.read(info))
    if info.filename == 'resources.arsc':
        pkg = 12 + struct.unpack_from('<I', data, 16)[0]
        i = pkg + struct.unpack_from('<H', data, pkg + 2)[0]
        end = pkg + struct.unpack_from('<I', data, pkg + 4)[0]
        data[i:i + 52] = data[i:i + 52].replace(b'\0\0\0\0\7\0\0\0\4\4attr\0\6\6mipmap\0',
                                                b'\0\0\0\0\11\0\0\0\6\6mipmap\0\4\4attr\0')
        while i < end:
            kind, size = struct.unpack_from('<H2xI', data, i)
            if kind in (0x201, 0x202): data[i + 8] = 3 - data[i + 8]
            i += size
    elif info.filename == 'AndroidManifest.xml':
        data = re.sub(rb'(\x08\0\0\x01..)\x02\x7f', lambda m: m[1] + b'\1\x7f', bytes(data), flags=re.S)
    dst.writestr(info, bytes(data))
dst.close()
