package rallemex.common.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import rallemex.common.collection.CdSetList;

class CdRegularClassRepositoryTest {

    @Test
    void classesOfAClassPathPropertyAreFound() throws Exception {
        // a class path property naming the folder of this project's compiled classes
        final String property = "cdRegularClassRepositoryTest.path";
        // The code-source location of CdSetList, which is this project's classes folder. toURI
        // decodes characters such as spaces.
        System.setProperty(property, new File(CdSetList.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
        try {
            final CdRegularClassRepository repository = new CdRegularClassRepository();
            repository.setup(List.of(property), Collections.emptyList(), Collections.emptyList(), Collections.emptyList());

            assertEquals(List.of("rallemex.common.collection"), repository.lookupQualifiedPackageNames(null, "CdSetList"));
        } finally {
            // Cleared so that the property leaks into no other test.
            System.clearProperty(property);
        }
    }
}
