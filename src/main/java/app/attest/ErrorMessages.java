/*
 * Maps an integer result code to a fixed English message for SessionResult.getMessage. Codes are
 * matched exactly, and any code not listed, including a success code such as 0, falls to the
 * default text. The cases cover app launching, EAX encryption, application ID and signature
 * mismatches, missing manifests, sessions or extras, file reading, manifest parsing, key exchange,
 * permissions, JSON and connection failures.
 */
package app.attest;

final class ErrorMessages {

    static String getErrorMessage(int code) {
        // Case order has no effect, so a new code can go anywhere, but it must not repeat an
        // existing label or the switch will not compile.
        switch (code) {
            case 2:
                return "Requested application could not be started.";

            case 3:
                return "Requested application is not visible.";

            case 4:
                return "Invalid Step Code.";

            case 38:
                return "Error while trying to encrypt data with EAX.";

            case 39:
                return "Error while trying to decrypt data with EAX.";

            case 81:
                return "Starter application ID do not match.";

            case 82:
                return "Response application ID do not match.";

            // The five-digit codes sit beside the small ones in the same switch; both ranges share
            // a single flat code space.
            case 20301:
                return "Request type could not be identified.";

            case 20302:
                return "Could not retrieve activity from Init app.";

            case 20371:
                return "Error while trying to retrieve Init App packageName.";

            case 20372:
                return "Error while trying to retrieve Resp App packageName.";

            case 11:
                return "Manifest was not found.";

            case 12:
                return "Manifest from starter app was not found.";

            case 13:
                return "Manifest from response app was not found.";

            case 14:
                return "No business server was set.";

            case 15:
                return "Server response error.";

            case 16:
                return "Applications are not allowed to communicate.";

            case 17:
                return "Starter app manifest was revoked.";

            case 18:
                return "Response app manifest was revoked.";

            case 20:
                return "Application manifest was revoked.";

            case 31:
                return "Extras were not found.";

            case 35:
                return "Session file was not found.";

            case 84:
                return "App signature do not match.";

            case 20383:
                return "Init app is not from Google Play.";

            case 20384:
                return "Resp app is not from Google Play.";

            case 44:
                return "Hash algorithm not found.";

            case 45:
                return "Error while reading the config file.";

            case 46:
                return "Error while reading the update file.";

            case 47:
                return "Error while reading the log file.";

            case 55:
                return "Could not create manifest from byte array.";

            case 56:
                return "Could not create starter app manifest from byte array.";

            case 57:
                return "Could not create response app manifest from byte array.";

            case 74:
                return "Error while trying to retrieve the packageName after request.";

            case 75:
                return "No valid internal state was recognized.";

            case 76:
                return "Key exchange internal error.";

            case 77:
                return "Permission was not granted.";

            case 90:
                return "JSON malformation.";

            case 91:
                return "JSON parameters missing.";

            case 92:
                return "Connection error.";

            // Unlisted codes fall through here, for example getErrorMessage(1) returns "Unknown
            // error".
            default:
                return "Unknown error";
        }
    }
}
