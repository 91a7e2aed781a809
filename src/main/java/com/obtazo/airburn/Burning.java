/*
 * Builds burn and cancel requests with Messages and sends them over the shared connection, and
 * turns each "burn" reply into a status, progress and reason handed to Connection.onBurnStat.
 */
package com.obtazo.airburn;

import org.json.JSONObject;

public class Burning
{
    public Burning()
    {
    }

    public void startBurn()
    {
        // The same fresh id goes into the JSON body and to sendMessage.
        int msgId = Util.getNextId();
        int format = Setting.getDiscFormatId();
        DiscFormatType discType = DiscFormatType.valueOf(format);
        long factor = 1024 * 1024;
        // factor is a long, so the product is computed in long; a format maximum of 700 gives
        // 734003200.
        long maxSize = DiscFormatType.maxSizeOf(discType) * factor;
        String jsonStr = Messages.getJsonBurn(msgId, maxSize);
        // An empty string from Messages sends nothing.
        if (!jsonStr.isEmpty())
        {
            ABApplication.getConnection().sendMessage(msgId, jsonStr);
        }
    }

    public void cancelBurn()
    {
        int msgId = Util.getNextId();
        String jsonStr = Messages.getJsonCancelBurn(msgId);
        if (!jsonStr.isEmpty())
        {
            ABApplication.getConnection().sendMessage(msgId, jsonStr);
        }
    }

    public void onEvent(Events.OnRetMsgEvent event)
    {
        JSONObject json = event.jsonObject;
        // optString gives an empty string when ret is missing, so such replies fail the check and
        // are ignored.
        String ret = json.optString("ret");
        if (ret.equals("burn"))
        {
            // optInt gives 0 when code is missing, so such a reply is handled like code 0.
            int code = json.optInt("code");
            // PREPARING stays for nodisc and needcheck, and for neederase without a message.
            int status = Connection.STATUS_PREPARING;

            String reason = "";
            int progress = 0;

            // Codes -1 and 0 both end with STATUS_BURNED, and -1 also clears the server compilation.
            // Code 101 reports progress as STATUS_BURNING. Code 103 gives STATUS_CONTROLCLIENT only
            // with a message and STATUS_PREPARING otherwise. Unknown codes give STATUS_INVALID.
            switch (code)
            {
                case Messages.JsonCode.cmdfail:
                    reason = json.optString("msg");
                    ABApplication.getConnection().clearServerCompilation();
                    status = Connection.STATUS_BURNED;
                    break;
                case Messages.JsonCode.cmddone:
                    reason = json.optString("msg");
                    // onBurnFinished runs before onBurnStat reports STATUS_BURNED.
                    ABApplication.getConnection().onBurnFinished();
                    status = Connection.STATUS_BURNED;
                    break;
                case Messages.JsonCode.burning:
                    progress = json.optInt("progress");
                    status = Connection.STATUS_BURNING;
                    // Nonzero progress is dropped unless the connection is already burning.
                    if (progress != 0 && ABApplication.getConnection().getStatus() != Connection.STATUS_BURNING)
                    {
                        // Returning skips onBurnStat entirely; from this method, only a progress-0
                        // reply can report BURNING while the connection is in another state.
                        return;
                    }
                    break;
                case Messages.JsonCode.nodisc:
                case Messages.JsonCode.needcheck:
                    reason = json.optString("msg");
                    break;
                case Messages.JsonCode.neederase:
                    reason = json.optString("msg");
                    if (!reason.isEmpty())
                    {
                        status = Connection.STATUS_CONTROLCLIENT;
                    }
                    break;
                default:
                    status = Connection.STATUS_INVALID;
                    break;
            }
            ABApplication.getConnection().onBurnStat(status, progress, reason);
        }
    }
}
