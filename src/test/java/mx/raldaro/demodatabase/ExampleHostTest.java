/*
 * Checks that the started host holds exactly one bean of each of the plugin's five types, under
 * the names its configuration gives them. containsExactly fails both when a type is missing and
 * when a second bean of the same type appears.
 */
package mx.raldaro.demodatabase;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The example host starts with the plugin loaded through DemoDatabaseConfig.
 */
@OnExampleHost
class ExampleHostTest {

    @Autowired
    ApplicationContext context;

    @Test
    void startsWithThePluginsBeansFromItsConfiguration() {
        assertThat(context.getBeanNamesForType(GuestbookConsumer.class)).containsExactly("runwayDemoDatabaseConsumer");
        assertThat(context.getBeanNamesForType(GuestbookStore.class)).containsExactly("runwayDemoDatabaseStore");
        assertThat(context.getBeanNamesForType(GuestbookEndpoints.class))
            .containsExactly("runwayDemoDatabaseEndpoints");
        assertThat(context.getBeanNamesForType(GuestbookWidget.class)).containsExactly("runwayDemoDatabaseWidget");
        assertThat(context.getBeanNamesForType(GuestbookConsoleController.class))
            .containsExactly("runwayDemoDatabaseConsoleController");
    }
}
