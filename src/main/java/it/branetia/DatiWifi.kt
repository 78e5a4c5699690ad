package it.branetia

/**
 * La rete Wi-Fi letta da un QR: password null per una rete aperta;
 * tipo è la protezione in maiuscolo ("WPA", "WEP", "SAE", ...), vuoto se il QR non la dice.
 */
data class DatiWifi(val ssid: String, val password: String?, val tipo: String)
