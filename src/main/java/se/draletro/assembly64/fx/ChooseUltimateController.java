/*
 * Lets the user pick one device from a choice box, with the first entry preselected. Devices are
 * shown by name or IP through a converter that maps that text back to the matching device. After
 * the dialog closes, callers check isCancelled before using getDevice.
 */
package se.draletro.assembly64.fx;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.util.StringConverter;

import se.draletro.assembly64.model.BaseGuiController;
import se.draletro.assembly64.model.u64.U64Device;

/**
 * Dialog for choosing one of several u64 devices
 */
public class ChooseUltimateController extends BaseGuiController {
    @FXML
    private ChoiceBox<U64Device> devices;
    private boolean cancelled = false;

    public void init(List<U64Device> u64DeviceList) {
        devices.getItems().addAll(u64DeviceList);
        // With an empty list nothing is selected, so getDevice returns null.
        devices.getSelectionModel().selectFirst();
        devices.setConverter(new Converter(u64DeviceList));
    }

    public void ok() {
        close();
    }

    public void cancelled() {
        cancelled = true;
        ok();
    }

    public U64Device getDevice() {
        return devices.getSelectionModel().getSelectedItem();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private final static class Converter extends StringConverter<U64Device> {
        private List<U64Device> u64DeviceList;

        public Converter(List<U64Device> u64DeviceList) {
            this.u64DeviceList = u64DeviceList;
        }

        @Override
        public String toString(U64Device item) {
            return item.getNameOrIp();
        }

        @Override
        public U64Device fromString(String val) {
            // Returns the first device whose name or IP equals the text, and get throws
            // NoSuchElementException when none matches.
            return u64DeviceList.stream().filter(item -> val.equals(item.getNameOrIp())).findFirst().get();
        }
    }
}
