/*
 * Two-step authentication: AuthStart sends an AuthRequest and gets an AuthResponse, then
 * AuthFinish sends an AuthVerify and gets an AuthVerifyResponse, each addressed by a ServerConfig.
 */
package com.obtazo.airborne.client.discovery;

import com.obtazo.airborne.client.network.AuthRequest;
import com.obtazo.airborne.client.network.AuthResponse;
import com.obtazo.airborne.client.network.AuthVerify;
import com.obtazo.airborne.client.network.AuthVerifyResponse;
import com.obtazo.airborne.client.network.ServerConfig;

public interface IAuthenticator 
{
	AuthResponse AuthStart(ServerConfig server, AuthRequest request);
	AuthVerifyResponse AuthFinish(ServerConfig server, AuthVerify verify);
}
