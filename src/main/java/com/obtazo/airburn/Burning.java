package com.obtazo.airburn;

import org.json.JSONObject;

public class Burning
{
    public Burning()
    {
    }

    public void startBurn()
    {
        int msgId = Util.getNextId();
        int format = Setting.getDiscFormatId();
        DiscFormatType discType = DiscFormatType.valueOf(format);
        // maxSizeOf is scaled by 1024², e.g. 4480 gives 4,697,620,480 bytes. The long factor keeps
        // this product from overflowing int.
        long factor = 1024 * 1024;
        long maxSize = DiscFormatType.maxSizeOf(discType) * factor;
        String jsonStr = Messages.getJsonBurn(msgId, maxSize);
        // An empty message is not sent.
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
        String ret = json.optString("ret");
        if (ret.equals("burn"))
        {
            int code = json.optInt("code");
            int status = 6;

            String reason = "";
            int progress = 0;

            // Codes -1 and 0 both end with status 9, and -1 also clears the server compilation.
            // Code 101 reports progress as status 8. Code 103 gives 7 only with a message and 6
            // otherwise. Unknown codes give -1.
            switch (code)
            {
                case -1:
                    reason = json.optString("msg");
                    ABApplication.getConnection().clearServerCompilation();
                    status = 9;
                    break;
                case 0:
                    reason = json.optString("msg");
                    ABApplication.getConnection().onBurnFinished();
                    status = 9;
                    break;
                case 101:
                    progress = json.optInt("progress");
                    status = 8;
                    // Nonzero progress is dropped unless the connection is already at status 8.
                    if (progress != 0 && ABApplication.getConnection().getStatus() != 8)
                    {
                        return;
                    }
                    break;
                case 102:
                case 104:
                    reason = json.optString("msg");
                    break;
                case 103:
                    reason = json.optString("msg");
                    if (!reason.isEmpty())
                    {
                        status = 7;
                    }
                    break;
                default:
                    status = -1;
                    break;
            }
            ABApplication.getConnection().onBurnStat(status, progress, reason);
        }
    }
}
