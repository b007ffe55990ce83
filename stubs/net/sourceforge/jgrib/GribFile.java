// Stand-in for JGRIB (net.sourceforge.jgrib, GRIB1 reader; no registry serves it): reads every
// GRIB1 message of a file; records are numbered from 1.
package net.sourceforge.jgrib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public class GribFile {
    private final List<GribRecord> records = new ArrayList<>();

    public GribFile(String fileName) throws IOException, NoValidGribException, NotSupportedException {
        File f = new File(fileName);
        if (!f.isFile()) throw new FileNotFoundException(fileName);
        byte[] b = Files.readAllBytes(f.toPath());
        int o = 0;
        while (o + 8 <= b.length) {
            if (b[o] == 'G' && b[o + 1] == 'R' && b[o + 2] == 'I' && b[o + 3] == 'B') {
                int len = GribRecordPDS.u3(b, o + 4);
                if (len < 8 || o + len > b.length) throw new NoValidGribException("GRIB message cut short at byte " + o);
                if (b[o + len - 4] != '7' || b[o + len - 1] != '7') throw new NoValidGribException("GRIB message without end 7777 at byte " + o);
                records.add(new GribRecord(b, o));
                o += len;
            } else {
                o++;
            }
        }
        if (records.isEmpty()) throw new NoValidGribException("no GRIB message in " + fileName);
    }

    public int getRecordCount() {
        return records.size();
    }

    public GribRecord getRecord(int i) throws IOException, NoValidGribException, NotSupportedException {
        if (i < 1 || i > records.size()) throw new NoSuchElementException("no GRIB record " + i);
        return records.get(i - 1);
    }

    public String[] getTypeNames() {
        Set<String> names = new LinkedHashSet<>();
        for (GribRecord r : records) names.add(r.getType());
        return names.toArray(new String[0]);
    }
}
