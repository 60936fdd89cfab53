/*
 * Sends every web-service call as a JSON POST and turns the reply into a typed WsResponse. Each
 * public method names an endpoint path and a TypeToken and funnels into the five-argument
 * executeRequest. That method can first run auto-authentication, then serializes the request,
 * posts it to the configured service URL plus the path, deserializes the answer and can reject
 * unsuccessful replies. Auto-authentication reads the active AuthenticationInfo from storage and
 * signs it in through the Authenticator. The Authenticator calls back into sendAuthRequest and
 * registerPseudoAnonymousUser with auto-authentication switched off.
 */
package com.valmelia.booking.lib.network;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.valmelia.booking.lib.Configuration;
import com.valmelia.booking.lib.exception.AuthenticationException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.Address;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Booking;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.CreditCard;
import com.valmelia.booking.lib.model.Everything;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.model.QueryCorrectionAddress;
import com.valmelia.booking.lib.model.UserDetails;
import com.valmelia.booking.lib.network.datadroid.booking.operation.ConfirmCompletionWithDefaultGratuitiesOperation;
import com.valmelia.booking.lib.network.http.MagentaHttpClient;
import com.valmelia.booking.lib.network.http.request.AddressRequest;
import com.valmelia.booking.lib.network.http.request.ChangePasswordRequest;
import com.valmelia.booking.lib.network.http.request.ConfirmBookingRequest;
import com.valmelia.booking.lib.network.http.request.EverythingRequest;
import com.valmelia.booking.lib.network.http.request.IdListRequest;
import com.valmelia.booking.lib.network.http.request.RegistrationRequest;
import com.valmelia.booking.lib.network.http.request.RemindPasswordRequest;
import com.valmelia.booking.lib.network.http.request.UserDetailsValidationRequest;
import com.valmelia.booking.lib.network.http.request.WsRequest;
import com.valmelia.booking.lib.network.http.response.CancellationResultResponse;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.json.JsonSerializer;

import java.util.List;

@Singleton
public class WsClient {

    private static final String TAG = StringUtilities.tag(WsClient.class);

    /**
     * Filled by Guice field injection, so an instance made with new outside the injector would
     * leave this field and storage null.
     */
    @Inject
    private MagentaHttpClient httpClient;

    @Inject
    private AuthDataStorage storage;

    private JsonSerializer jsonSerializer = new JsonSerializer();

    /**
     * Built with this client, so the Authenticator's network calls go back through executeRequest
     * here.
     */
    private Authenticator authenticator = new Authenticator(this);

    private Configuration configuration = Configuration.getInstance();

    WsClient() {
    }

    public Contact authenticate(AuthenticationInfo authenticationInfo) throws CommunicationException {
        return authenticator.authenticate(authenticationInfo);
    }

    /**
     * Runs without auto-authentication and without the generic check. A failed login therefore
     * raises AuthenticationException carrying the server message, instead of the
     * CommunicationException from validateResponse.
     */
    public void login(AuthenticationInfo authenticationInfo) throws CommunicationException {

        WsResponse wsResponse = executeRequest(authenticationInfo, "auth/login", new TypeToken<WsResponse>() {
        }, false, false);
        if (!wsResponse.isSuccessful())
            throw new AuthenticationException(wsResponse.getMessage());
    }

    public QueryCorrectionAddress findAddressesWithCorrectionByPattern(String pattern, Double latitude, Double longitude) throws CommunicationException {
        AddressRequest request = new AddressRequest(latitude, longitude);
        request.setPattern(pattern);

        WsResponse<QueryCorrectionAddress> wsResponse = executeRequest(request, "addresses/searchlistWithCorrection",
                new TypeToken<WsResponse<QueryCorrectionAddress>>() {
                });

        return wsResponse.getFirst();
    }

    public Booking createBooking(Booking booking) throws CommunicationException {
        WsResponse<Booking> wsResponse = executeRequest(booking, "booking/update", new TypeToken<WsResponse<Booking>>() {
        });
        return wsResponse.getFirst();
    }

    /**
     * Returns the whole response wrapper, not just the unwrapped data that most other methods
     * return.
     */
    public WsResponse<Booking> getBookingPrice(Booking booking) throws CommunicationException {
        return executeRequest(booking, "booking/getPrice", new TypeToken<WsResponse<Booking>>() {
        });
    }

    /**
     * The public overload always auto-authenticates. Only sendAuthRequest uses the private
     * overload with auto-authentication turned off.
     */
    public WsResponse<Everything> getEverything(EverythingRequest everythingRequest) throws CommunicationException {
        return getEverything(everythingRequest, true);
    }

    public CancellationResultResponse cancelBooking(Booking booking) throws CommunicationException {
        WsResponse<CancellationResultResponse> wsResponse = executeRequest(booking, "booking/cancel2", new TypeToken<WsResponse<CancellationResultResponse>>() {
        });
        return wsResponse.getFirst();
    }

    public String updateFavourite(Address address) throws CommunicationException {
        WsResponse<String> wsResponse = executeRequest(address, "addresses/update", new TypeToken<WsResponse<String>>() {
        });
        return wsResponse.getFirst();
    }

    /**
     * Checks the answer but skips auto-authentication, so it works when storage holds no
     * authentication info; there, makeAutoAuthentication would throw IllegalStateException. The
     * parsed UserDetails are discarded.
     */
    public void register(RegistrationRequest registrationRequest) throws CommunicationException {
        executeRequest(registrationRequest, "user/prepareForRegistrationNew", new TypeToken<WsResponse<UserDetails>>() {
        }, true, false);
    }

    public void remind(RemindPasswordRequest request) throws CommunicationException {
        // A request without a code goes to prepareForRemindPassword and one with a code goes to
        // remindPassword. A failure shows only as the exception from the answer check.
        executeRequest(request, request.code == null ? "user/prepareForRemindPassword" : "user/remindPassword", new TypeToken<WsResponse>() {
        }, true, false);
    }

    public List<Address> findAddressesByPoint(double latitude, double longitude) throws CommunicationException {
        AddressRequest request = new AddressRequest(latitude, longitude);
        WsResponse<Address> wsResponse = executeRequest(request, "addresses/getAddressesForLocation", new TypeToken<WsResponse<Address>>() {
        });
        return wsResponse.getData();
    }

    public void deleteFavourite(Address address) throws CommunicationException {
        executeRequest(address, "addresses/delete1", new TypeToken<WsResponse>() {
        });
    }

    public void updateContact(Contact contact) throws CommunicationException {
        executeRequest(contact, "contact/update", new TypeToken<WsResponse>() {
        });
    }

    public void changePassword(String accountNumber, String phone, String email, String newPassword) throws CommunicationException {
        ChangePasswordRequest request = new ChangePasswordRequest(accountNumber, phone, email,
                newPassword);
        executeRequest(request, "user/changePassword", new TypeToken<WsResponse>() {
        });
    }

    public CreditCard updateCreditCard(CreditCard creditCard) throws CommunicationException {
        WsResponse<CreditCard> wsResponse = executeRequest(creditCard, "card/update", new TypeToken<WsResponse<CreditCard>>() {
        });
        return wsResponse.getFirst();
    }

    public CreditCard addCreditCard(CreditCard creditCard) throws CommunicationException {
        WsResponse<CreditCard> wsResponse = executeRequest(creditCard, "card/add", new TypeToken<WsResponse<CreditCard>>() {
        });
        return wsResponse.getFirst();
    }

    /**
     * Converts the from/to range into a start index and a count: from 10 and to 30 asks for 20
     * bookings starting at index 10. The bookings are read from the Everything object that
     * getFirst returns.
     */
    public List<Booking> getBookings(int from, int to) throws CommunicationException {
        WsRequest wsRequest = EverythingRequest.Builder.createRequest();
        wsRequest.setStartIndex(from);
        wsRequest.setCount(to - from);

        EverythingRequest everythingRequest = new EverythingRequest.Builder()
                .requestBookings(wsRequest)
                .build();
        WsResponse<Everything> wsResponse = getEverything(everythingRequest, true);
        return wsResponse.getFirst().getBookings();
    }

    public Booking confirmCompletion(ConfirmBookingRequest confirmBookingRequest) throws CommunicationException {
        return executeRequest(confirmBookingRequest, "booking/confirmCompletion", new TypeToken<WsResponse<Booking>>() {
        }).getFirst();
    }

    /**
     * Unlike confirmCompletion, this reads the whole data list, so several bookings can come back.
     */
    public List<Booking> confirmCompletionWithDefaultGratuities(ConfirmCompletionWithDefaultGratuitiesOperation.ConfirmRequest confirmRequest) throws CommunicationException {
        return executeRequest(confirmRequest, "booking/confirmCompletionWithDefaultGrats", new TypeToken<WsResponse<Booking>>() {
        }).getData();
    }

    public void deleteCreditCards(IdListRequest idListRequest) throws CommunicationException {
        // The wildcard type ignores the payload, so only the success check matters here.
        executeRequest(idListRequest, "card/delete", new TypeToken<WsResponse<?>>() {
        });
    }

    /**
     * The answer is checked but no auto-authentication runs, and the response is handed back for
     * the caller to read.
     */
    public WsResponse<?> validateUserDetails(UserDetailsValidationRequest request) throws CommunicationException {
        return executeRequest(request, "user/validateUserData", new TypeToken<WsResponse<?>>() {
        }, true, false);
    }

    /**
     * Sends an empty payload and skips auto-authentication. makeAutoAuthentication reaches this
     * method through registerAnonymous while the stored info is still unauthenticated, so
     * auto-authenticating here would call back into that method.
     */
    protected AuthenticationInfo registerPseudoAnonymousUser() throws CommunicationException {
        WsResponse<AuthenticationInfo> response = executeRequest("", "user/generate", new TypeToken<WsResponse<AuthenticationInfo>>() {
        }, true, false);
        return response.getFirst();
    }

    /**
     * This is the sign-in request itself, so it passes requestAuth false. With auto-authentication
     * on, it would call makeAutoAuthentication, which would call the Authenticator again.
     */
    protected Contact sendAuthRequest(AuthenticationInfo authData) throws CommunicationException {
        EverythingRequest everythingRequest = new EverythingRequest.Builder().authenticationInfo(authData).requestProfile().build();
        WsResponse<Everything> wsResponse = getEverything(everythingRequest, false);
        return wsResponse.getFirst().getContact();

    }

    private WsResponse<Everything> getEverything(EverythingRequest everythingRequest, boolean requestAuth) throws CommunicationException {
        return executeRequest(everythingRequest, "everything/get", new TypeToken<WsResponse<Everything>>() {
        }, true, requestAuth);
    }

    /**
     * Turns a reply whose success flag is false into a CommunicationException carrying the server
     * message.
     */
    private void validateResponse(WsResponse wsResponse) throws CommunicationException {
        if (!wsResponse.isSuccessful())
            throw new CommunicationException.Builder().msg(wsResponse.getMessage()).build();
    }

    /**
     * Default for data calls: the answer is checked and auto-authentication is on.
     */
    private <T extends WsResponse> T executeRequest(Object requestForSend, String url, TypeToken<T> typeToken) throws CommunicationException {
        return executeRequest(requestForSend, url, typeToken, true, true);
    }

    private <T extends WsResponse> T executeRequest(Object requestForSend, String url, TypeToken<T> typeToken, boolean checkAnswer, boolean shouldRequestAutoAuth) throws CommunicationException {
        // Authentication runs before serialization so the credentials it returns, including newly
        // registered ones, end up in the JSON. Requests that do not implement RequestWithAuthInfo
        // still trigger sign-in but carry no credentials.
        if (shouldRequestAutoAuth) {
            AuthenticationInfo authenticationInfo = makeAutoAuthentication();
            if (requestForSend instanceof RequestWithAuthInfo) {
                ((RequestWithAuthInfo) requestForSend).setAuthInfo(authenticationInfo);
            }
        }

        String requestJson = jsonSerializer.toJson(requestForSend);

        // The endpoint path is appended to the configured base URL as it is.
        String answerJson = httpClient.executeJsonPost(configuration.getWebServiceUrl() + url, requestJson);

        T wsResponse = jsonSerializer.<T>fromJson(typeToken, answerJson);
        // With checkAnswer false, the caller must inspect isSuccessful itself, as login does.
        if (checkAnswer) {
            validateResponse(wsResponse);
        }
        return wsResponse;
    }

    /**
     * Returns the stored info once it is authenticated on the server, signing it in first if
     * needed. Missing info raises IllegalStateException, not CommunicationException.
     */
    private AuthenticationInfo makeAutoAuthentication() throws CommunicationException {
        AuthenticationInfo authenticationInfo = storage.getActiveAuthenticationInfo();
        if (authenticationInfo == null) {
            throw new IllegalStateException("Authentication info is null");
        }
        if (!authenticationInfo.isAuthenticatedOnServer()) {
            // Double-checked under this client's lock. Concurrent requests holding the same info
            // object wait while the first one signs in, then see the flag set by its successful
            // authenticate and skip a second login.
            synchronized (this) {
                if (!authenticationInfo.isAuthenticatedOnServer()) {
                    if (authenticator != null) {
                        try {
                            // Incomplete credentials are thrown as AuthenticationException here so
                            // that they reach the same catch below as a rejected login.
                            if (!authenticationInfo.isCorrect()) {
                                ApplicationLog.w(TAG, "login or password is empty or null");
                                throw new AuthenticationException("login or password is empty or null");
                            }
                            authenticator.authenticate(authenticationInfo);
                        } catch (AuthenticationException ae) {
                            // An anonymous account that fails to authenticate is replaced by a freshly registered one
                            if (authenticationInfo.getProfile() == Profile.ANONYMOUS) {
                                storage.clearProfile(authenticationInfo.getProfile());
                                authenticationInfo = authenticator.registerAnonymous();
                                // The replacement is saved before it is authenticated, and the new
                                // info is what gets returned and attached to the request. If this
                                // second authenticate fails, the exception propagates with no
                                // further retry.
                                storage.saveAuthenticationInfo(authenticationInfo);
                                authenticator.authenticate(authenticationInfo);
                            } else {
                                throw ae;
                            }
                        }
                    } else {
                        ApplicationLog.w(TAG, "Can't authenticate user automatically, because authenticator is null");
                    }
                }
            }
        }
        return authenticationInfo;
    }
}
